/*
 * Holds the state shared by the locations pipeline: the candidate list filled by the load step and
 * read by the report and finalize steps. It also offers queries that pass the merged project,
 * hotspot id and distance from the config to the spatial and element services.
 */
package co.melnoria.plantview.local.components.hotspots.spatial.engines.locations;

import co.melnoria.plantview.local.components.hotspots.spatial.config.SpatialHotspotCentricConfig;
import co.melnoria.plantview.local.components.hotspots.spatial.engines.context.SpatialHotspotCentricContext;
import co.melnoria.projects.domain.BaseProjectElementSpatialHotspot;
import co.melnoria.projects.domain.ProjectElementNode;
import co.melnoria.projects.domain.ProjectHotspot;

import java.util.ArrayList;
import java.util.List;

public class SpatialLocationsContext extends SpatialHotspotCentricContext {

	/**
	 * Returned directly, not copied; steps append through addSpatialHotspotLocation and read in
	 * insertion order.
	 */
	private List<SpatialHotspotLocation> locations = new ArrayList<>();
	public List<SpatialHotspotLocation> spatialLocations() {
		return locations;
	}

	public SpatialLocationsContext(SpatialHotspotCentricConfig config, ProjectHotspot hotspot) {
		super(config, hotspot);
	}

	public List<BaseProjectElementSpatialHotspot> listBaseProjectElementSpatialHotspots() {
		return spatialService.listBaseProjectElementSpatialHotspotByHotspotId(
				config.getProjectMerged(), config.getHotspotId(), config.getDistance());
	}

	public List<ProjectElementNode> listProjectElementNodeByIds(List<String> elementUuids) {
		return elementService.listProjectElementNodeByIds(config.getProjectMerged(), elementUuids);
	}

	public void addSpatialHotspotLocation(SpatialHotspotLocation location) {
		locations.add(location);
	}

}
