/*
 * Wires the positions workflow. A start step logs the scan, the load step builds candidates from
 * the point cloud, the report step logs them, and a finalize step fills the response.
 */
package co.melnoria.plantview.local.components.hotspots.spatial.engines.positions;

import co.melnoria.plantview.local.components.hotspots.spatial.engines.SpatialEngine;

/**
 * Spatial hotspot 'positions' engine.
 * It's responsible for spatial hotspot workflow executions.
 */
public class SpatialPositionsEngine extends SpatialEngine<SpatialPositionsContext, SpatialPositionsResponse> {

    public SpatialPositionsEngine() {
        super();
        processors.add(new StartPositionsProcessor());
        processors.add(new SpatialHotspotPositionsLoadProcessor());
        processors.add(new SpatialHotspotPositionsReportProcessor());
        postProcessors.add(new FinalizePositionsPostProcessor());
    }

}
