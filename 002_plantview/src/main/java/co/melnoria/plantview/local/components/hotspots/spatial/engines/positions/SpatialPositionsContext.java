/*
 * Per-scan context for the positions run. It fetches the spatial hotspots near the configured
 * element and collects, in insertion order, the candidates built from them for the later steps.
 */
package co.melnoria.plantview.local.components.hotspots.spatial.engines.positions;

import co.melnoria.plantview.local.components.hotspots.spatial.config.SpatialScanCentricConfig;
import co.melnoria.plantview.local.components.hotspots.spatial.engines.context.SpatialScanCentricContext;
import co.melnoria.projects.domain.ProjectElementNode;
import co.melnoria.projects.domain.ProjectElementSpatialHotspot;

import java.util.ArrayList;
import java.util.List;

public class SpatialPositionsContext extends SpatialScanCentricContext {

    /**
     * The getter returns this list itself, not a copy, so callers that stream it see every
     * candidate added so far.
     */
    private List<SpatialHotspotPosition> positions = new ArrayList<>();

    public List<SpatialHotspotPosition> spatialPositions() {
        return positions;
    }

    public SpatialPositionsContext(SpatialScanCentricConfig config, ProjectElementNode scan) {
        super(config, scan);
    }

    public List<ProjectElementSpatialHotspot> listProjectElementSpatialHotspots() {
        return spatialService.listProjectElementSpatialHotspotByElementId(config.getProjectMerged(), config.getElementUuid(), config.getDistance());
    }

    public void addSpatialHotspotPosition(SpatialHotspotPosition position) {
        this.positions.add(position);
    }

}
