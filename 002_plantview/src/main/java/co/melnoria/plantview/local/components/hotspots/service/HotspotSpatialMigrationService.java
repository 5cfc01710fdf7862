/*
 * Looks up the project hotspot named by a hotspot-centric config and runs the spatial migration
 * engine on it, returning the engine's response. The hotspot and config are wrapped in a migration
 * context, and the context is handed the injected services before the engine runs. If no hotspot
 * matches, a HotspotSpatialException carrying a localized message is thrown and the engine is
 * never called.
 */
package co.melnoria.plantview.local.components.hotspots.service;

import co.melnoria.components.time.TimeUtils;
import co.melnoria.plantview.local.components.hotspots.exceptions.HotspotSpatialException;
import co.melnoria.plantview.local.components.hotspots.spatial.config.SpatialHotspotCentricConfig;
import co.melnoria.plantview.local.components.hotspots.spatial.engines.SpatialEngineResponse;
import co.melnoria.plantview.local.components.hotspots.spatial.engines.migration.SpatialMigrationContext;
import co.melnoria.plantview.local.components.hotspots.spatial.engines.migration.SpatialMigrationEngine;
import co.melnoria.plantview.local.components.io.service.IOService;
import co.melnoria.plantview.local.components.pointcloud.service.TiltCorrectionService;
import co.melnoria.plantview.local.components.service.ProjectElementService;
import co.melnoria.plantview.local.components.zoomify.service.ZoomifyService;
import co.melnoria.plantview.local.i18n.LocalMessages;
import co.melnoria.projects.domain.ProjectHotspot;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

@Service
public class HotspotSpatialMigrationService {
	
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
	private SpatialMigrationEngine migrationEngine;
	
	public SpatialEngineResponse migrate(SpatialHotspotCentricConfig config) {
		TimeUtils.threadWait(150L);
		ProjectHotspot hotspot = elementService.selectHotspot(config.getProjectMerged(), config.getProjectHotspotId());
		// A missing hotspot is reported here so that the context and engine never receive a null
		// hotspot.
		if(hotspot == null) {
			throw new HotspotSpatialException(messages.projectHotspotSpatialHotspotNotFound());
		}
		SpatialMigrationContext migrationContext = new SpatialMigrationContext(config, hotspot);
		// Services must be set on the context before work is called, since the context holds no
		// injected beans of its own.
		migrationContext.initializeServices(spatialService, elementService, zoomifyService, ioService, tiltCorrectionService, messages);
		SpatialEngineResponse response = new SpatialEngineResponse();
		// The engine writes its results into the response passed in rather than returning one, so
		// the fresh instance above is what the caller gets back.
		migrationEngine.work(migrationContext, response);
		return response;
	}

}
