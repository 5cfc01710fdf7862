/*
 * Assembles the locations pipeline: a detailed start step titled LOCATIONS, then loading
 * candidates, then reporting them. A post-processor then moves ready candidates into the response,
 * and loading must come first because the report reads the list it fills.
 */
package co.melnoria.plantview.local.components.hotspots.spatial.engines.locations;

import co.melnoria.plantview.local.components.hotspots.spatial.engines.SpatialEngine;
import co.melnoria.plantview.local.components.hotspots.spatial.engines.StartDetailedProcessor;

public class SpatialLocationsEngine extends SpatialEngine<SpatialLocationsContext, SpatialLocationsResponse> {

	public SpatialLocationsEngine() {
		processors.add(new StartDetailedProcessor("LOCATIONS"));
		processors.add(new SpatialHotspotLocationsLoadProcessor());
		processors.add(new SpatialHotspotLocationsReportProcessor());
		postProcessors.add(new FinalizeLocationsPostProcessor());
	}

}
