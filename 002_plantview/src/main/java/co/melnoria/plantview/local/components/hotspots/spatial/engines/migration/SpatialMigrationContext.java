/*
 * Holds the migration pipeline's shared state: the hotspot set list built by the load step and
 * read by the report, coordinates and delete steps. It also wraps the service calls those steps
 * need, each scoped by the merged project from the config.
 */
package co.melnoria.plantview.local.components.hotspots.spatial.engines.migration;

import co.melnoria.plantview.local.components.hotspots.spatial.SpatialElementHotspotSet;
import co.melnoria.plantview.local.components.hotspots.spatial.config.SpatialHotspotCentricConfig;
import co.melnoria.plantview.local.components.hotspots.spatial.engines.context.SpatialHotspotCentricContext;
import co.melnoria.projects.domain.BaseProjectElementHotspot;
import co.melnoria.projects.domain.ProjectElementHotspot;
import co.melnoria.projects.domain.ProjectHotspot;
import co.melnoria.projects.domain.ProjectHotspotCoords;

import java.util.ArrayList;
import java.util.List;

public class SpatialMigrationContext extends SpatialHotspotCentricContext {

	/**
	 * Returned directly and appended to, so the sets keep the order in which their seeds left the
	 * sorted pool.
	 */
	private List<SpatialElementHotspotSet> spatialHotspotSets = new ArrayList<>();
	public List<SpatialElementHotspotSet> spatialHotspotSets() {
		return spatialHotspotSets;
	}

	public SpatialMigrationContext(SpatialHotspotCentricConfig config, ProjectHotspot hotspot) {
		super(config, hotspot);
	}

	public List<ProjectElementHotspot> listProjectElementStaticHotspots() {
		// Passes null as the located flag to the overload below.
		return listProjectElementStaticHotspots(null);
	}

	public List<ProjectElementHotspot> listProjectElementStaticHotspots(Boolean located) {
		return spatialService.listProjectElementStaticHotspotsLegacy(
				config.getProjectMerged(), config.getHotspotId(), located);
	}

	public void deleteProjectElementHotspots(List<BaseProjectElementHotspot.ProjectElementHotspotId> elementHotspotIds) {
		// Bulk delete and bulk insert both use the merged project's partition key; delete also
		// passes the project id.
		elementService.bulkDeleteElementHotspots(config.getProjectMerged().getPartitionKey(),
				config.getProjectMerged().getId(), elementHotspotIds);
	}

	public void createProjectHotspotCoords(List<ProjectHotspotCoords> coordsList) {
		elementService.bulkInsertHotspotCoords(config.getProjectMerged().getPartitionKey(),
				coordsList);
	}

	public void addSpatialElementHotspotSet(SpatialElementHotspotSet set) {
		spatialHotspotSets.add(set);
	}
}
