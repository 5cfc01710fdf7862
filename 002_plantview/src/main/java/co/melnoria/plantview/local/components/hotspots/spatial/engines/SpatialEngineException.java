package co.melnoria.plantview.local.components.hotspots.spatial.engines;

/**
 * Thrown when an engine run ends with an error in its response.
 */
public class SpatialEngineException extends RuntimeException {

    private SpatialEngineResponse response;

    public SpatialEngineResponse getResponse() {
        return response;
    }

    public SpatialEngineException(SpatialEngineResponse response){
        // The cause is the response's stored error, which is null if none was set.
        super(response.getError());
        this.response = response;
    }
}
