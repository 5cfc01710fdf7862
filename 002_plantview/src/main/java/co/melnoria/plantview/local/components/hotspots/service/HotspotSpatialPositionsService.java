/*
 * Finds hotspot positions for one scan by building a scan-centric config and running the spatial
 * positions engine on it. The hotspot distance and tolerance come from the project's stored
 * settings, looked up by account id and project id. The scan and config are wrapped in a positions
 * context, and the context receives the injected services before the engine fills a new response.
 * The context and response are built fresh on each call, so nothing is kept between calls.
 */
package co.melnoria.plantview.local.components.hotspots.service;

import co.melnoria.plantview.local.components.ProjectMerged;
import co.melnoria.plantview.local.components.hotspots.spatial.config.SpatialScanCentricConfig;
import co.melnoria.plantview.local.components.hotspots.spatial.engines.positions.SpatialPositionsContext;
import co.melnoria.plantview.local.components.hotspots.spatial.engines.positions.SpatialPositionsEngine;
import co.melnoria.plantview.local.components.hotspots.spatial.engines.positions.SpatialPositionsResponse;
import co.melnoria.plantview.local.components.io.service.IOService;
import co.melnoria.plantview.local.components.pointcloud.service.TiltCorrectionService;
import co.melnoria.plantview.local.components.service.ProjectElementService;
import co.melnoria.plantview.local.components.service.ProjectVtSettingsService;
import co.melnoria.plantview.local.components.zoomify.service.ZoomifyService;
import co.melnoria.plantview.local.i18n.LocalMessages;
import co.melnoria.projects.domain.ProjectElementNode;
import co.melnoria.projects.domain.ProjectVtSettings;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

@Service
public class HotspotSpatialPositionsService {
	
	@Autowired
	private ProjectVtSettingsService settingsService;
	
	@Autowired
	private HotspotSpatialService spatialService;
	
	@Autowired
	private ProjectElementService elementService;
	
	@Autowired
	private ZoomifyService zoomifyService;
	
	@Autowired
	private IOService ioService;
	
	@Autowired
	private TiltCorrectionService tiltCorrectionService;
	
	@Autowired
	private LocalMessages messages;
	
	@Autowired
	private SpatialPositionsEngine positionsEngine;
	
	public SpatialPositionsResponse findPositions(ProjectMerged projectMerged, ProjectElementNode scan) {
		// selectSettings must return settings for this project, because the distance and tolerance
		// getters below are called on the result without a check.
		ProjectVtSettings settings = settingsService.selectSettings(projectMerged.getAccountId(), projectMerged.getId());
		// The scan is identified by its id only, while the whole scan node goes to the context
		// below.
		SpatialScanCentricConfig spatialActionConfig = SpatialScanCentricConfig.with(
				projectMerged, 
				scan.getId(), 
				settings.getHotspotDistance(),
				settings.getHotspotTolerance());
		SpatialPositionsContext locationContext = new SpatialPositionsContext(spatialActionConfig, scan);
		// The context must get its services before work is called, because the engine reaches them
		// through the context.
		locationContext.initializeServices(spatialService, elementService, zoomifyService, ioService, tiltCorrectionService, messages);
		SpatialPositionsResponse response = new SpatialPositionsResponse();
		// The engine fills the response passed in, and that same instance is returned.
		positionsEngine.work(locationContext, response);
		return response;
	}

}
