/*
 * Result of a positions run, holding the hotspot entities of the accepted candidates rather than
 * the candidates themselves.
 */
package co.melnoria.plantview.local.components.hotspots.spatial.engines.positions;

import co.melnoria.plantview.local.components.hotspots.spatial.engines.SpatialEngineResponse;
import co.melnoria.projects.domain.ProjectElementHotspot;

import java.util.ArrayList;
import java.util.List;

public class SpatialPositionsResponse extends SpatialEngineResponse {

    private List<ProjectElementHotspot> elementHotspots = new ArrayList<>();

    public List<ProjectElementHotspot> getElementHotspots() {
        return this.elementHotspots;
    }

    public int getElementHotspotsSize() {
        return this.elementHotspots.size();
    }

    /**
     * Only the wrapped hotspot is kept, so a candidate's state, axes and error are not carried
     * into the response.
     */
    public void add(SpatialHotspotPosition position) {
        this.elementHotspots.add(position.getSpatialElementHotspot());
    }
}
