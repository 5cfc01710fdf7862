/*
 * Assembles the migration pipeline: log the start and the tolerance, build hotspot sets, report
 * them, store one coordinates record per set, then delete the element hotspots the sets came from.
 * The generic finalize step runs last, and the coordinates are stored before the element hotspots
 * they derive from are deleted.
 */
package co.melnoria.plantview.local.components.hotspots.spatial.engines.migration;

import co.melnoria.plantview.local.components.hotspots.spatial.engines.FinalizePostProcessor;
import co.melnoria.plantview.local.components.hotspots.spatial.engines.SpatialEngine;
import co.melnoria.plantview.local.components.hotspots.spatial.engines.SpatialEngineResponse;

public class SpatialMigrationEngine extends SpatialEngine<SpatialMigrationContext, SpatialEngineResponse> {

	public SpatialMigrationEngine() {
		processors.add(new StartMigrationProcessor("MIGRATION"));
		processors.add(new SpatialHotspotSetLoadProcessor());
		processors.add(new SpatialHotspotSetReportProcessor());
		processors.add(new HotspotCoordsCreateProcessor());
		processors.add(new ElementHotspotsDeleteProcessor());
		postProcessors.add(new FinalizePostProcessor<>());
	}
}
