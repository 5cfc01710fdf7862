/*
 * Spatial engine response that exposes the inherited noError check as hasNoError.
 */
package co.melnoria.plantview.local.components.hotspots.spatial.engines;

import co.melnoria.components.engines.ResponseBase;

public class SpatialEngineResponse extends ResponseBase {

    public boolean hasNoError() {
        return noError();
    }
}
