/*
 * Finds the spatial locations of a hotspot by driving SpatialLocationsEngine. The id-based
 * findLocations loads the hotspot, throws HotspotSpatialException with a localized not-found
 * message when it is null, and then delegates to the hotspot-based form. That form reads the
 * project's settings by account and project id. It builds a hotspot-centric config from the
 * hotspot id and the settings' hotspot distance and tolerance. Finally it gives the engine a
 * context holding the config, the hotspot and the services, and the engine fills a fresh response.
 */
package co.melnoria.plantview.local.components.hotspots.service;

import co.melnoria.plantview.local.components.ProjectMerged;
import co.melnoria.plantview.local.components.hotspots.exceptions.HotspotSpatialException;
import co.melnoria.plantview.local.components.hotspots.spatial.config.SpatialHotspotCentricConfig;
import co.melnoria.plantview.local.components.hotspots.spatial.engines.locations.SpatialLocationsContext;
import co.melnoria.plantview.local.components.hotspots.spatial.engines.locations.SpatialLocationsEngine;
import co.melnoria.plantview.local.components.hotspots.spatial.engines.locations.SpatialLocationsResponse;
import co.melnoria.plantview.local.components.io.service.IOService;
import co.melnoria.plantview.local.components.pointcloud.service.TiltCorrectionService;
import co.melnoria.plantview.local.components.service.ProjectElementService;
import co.melnoria.plantview.local.components.service.ProjectVtSettingsService;
import co.melnoria.plantview.local.components.zoomify.service.ZoomifyService;
import co.melnoria.plantview.local.i18n.LocalMessages;
import co.melnoria.projects.domain.ProjectHotspot;
import co.melnoria.projects.domain.ProjectVtSettings;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

@Service
public class HotspotSpatialLocationsService {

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
	private SpatialLocationsEngine locationsEngine;

	public SpatialLocationsResponse findLocations(ProjectMerged projectMerged, String hotspotId) {
		ProjectHotspot hotspot = elementService.selectHotspot(projectMerged, hotspotId);

		if (hotspot == null) {
			throw new HotspotSpatialException(messages.projectHotspotSpatialHotspotNotFound());
		}

		return findLocations(projectMerged, hotspot);
	}

	public SpatialLocationsResponse findLocations(ProjectMerged projectMerged, ProjectHotspot hotspot) {
		ProjectVtSettings settings = settingsService.selectSettings(projectMerged.getAccountId(),
																	projectMerged.getId());


		SpatialHotspotCentricConfig spatialActionConfig = SpatialHotspotCentricConfig.with(projectMerged,
				hotspot.getId(), settings.getHotspotDistance(),
				settings.getHotspotTolerance());

		SpatialLocationsContext locationContext = new SpatialLocationsContext(spatialActionConfig, hotspot);
		// The services are set on the context before work is called, because the engine receives
		// only the context and the response.
		locationContext.initializeServices(spatialService, elementService, zoomifyService, ioService,
				tiltCorrectionService, messages);
		SpatialLocationsResponse response = new SpatialLocationsResponse();
		// work returns nothing here. The caller gets back the response object that was passed in,
		// holding whatever the engine put into it.
		locationsEngine.work(locationContext, response);
		return response;
	}

}
