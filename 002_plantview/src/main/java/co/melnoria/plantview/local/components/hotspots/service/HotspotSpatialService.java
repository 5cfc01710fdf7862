/*
 * Answers spatial questions about project hotspots for the migration and positioning engines. It
 * reports whether legacy static hotspots may be migrated and lists the ones to migrate. It also
 * forwards distance-based spatial hotspot lookups to the repository, scoped by the partition key,
 * project id and exclusion id of the ProjectMerged. For scans whose truview has a symlink, it
 * recomputes hotspot yaw and pitch on the scan's spatial layer. Calls from one method to another
 * go through self(), which fetches this bean from the ApplicationContext, so they pass through the
 * Spring proxy and its transactional advice; a plain this-call would skip that advice.
 */
package co.melnoria.plantview.local.components.hotspots.service;

import co.melnoria.plantview.local.components.ProjectMerged;
import co.melnoria.plantview.local.components.hotspots.repository.HotspotSpatialRepository;
import co.melnoria.plantview.local.components.hotspots.spatial.SpatialLayer;
import co.melnoria.plantview.local.components.leaflet.Point3;
import co.melnoria.plantview.local.components.service.LayerLocatorService;
import co.melnoria.plantview.local.components.service.ProjectElementService;
import co.melnoria.plantview.local.components.service.ProjectVtSettingsService;
import co.melnoria.plantview.local.components.service.ServerModeInfoService;
import co.melnoria.projects.domain.BaseProjectElementHotspot;
import co.melnoria.projects.domain.BaseProjectElementSpatialHotspot;
import co.melnoria.projects.domain.ProjectElementHotspot;
import co.melnoria.projects.domain.ProjectElementNode;
import co.melnoria.projects.domain.ProjectElementSpatialHotspot;

import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Optional;
import java.util.Set;
import java.util.stream.Collectors;

import org.springframework.beans.BeansException;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.context.ApplicationContext;
import org.springframework.context.ApplicationContextAware;
import org.springframework.stereotype.Service;
import org.springframework.transaction.annotation.Transactional;

/**
 * create spatial service derived from spatial action
 * 
 * 
 * - migration - positioning
 * 
 */
@Service
@Transactional
public class HotspotSpatialService implements ApplicationContextAware {
	
	@Autowired
	private ProjectVtSettingsService settingsService;
	
	@Autowired
	private ProjectElementService elementService;

	@Autowired
	private HotspotSpatialRepository spatialRepository;
	
	@Autowired
	private ServerModeInfoService modeInfoService;

	/**
	 * A snapshot of three flags, filled only by getHotspotSpatialState. The fields are
	 * package-visible and are not updated after creation.
	 */
	public class HotspotSpatialState {
		boolean existHotspotWithEmptyCoords;
		boolean existHotspotsWithCoords;
		boolean onlineMode;
		public boolean canMigrate() {
			// Migration is allowed only offline, and only when at least one legacy static hotspot
			// exists, with or without coords. In online mode the result is always false, whatever
			// the other two flags hold.
			return !onlineMode && (existHotspotWithEmptyCoords || existHotspotsWithCoords);
		}
	}

	public HotspotSpatialState getHotspotSpatialState(String partitionKey, String projectId) {
		HotspotSpatialState snapshot = new HotspotSpatialState();
		snapshot.onlineMode = modeInfoService.isOnlineMode();
		// The field for empty coords is filled with the flag false and the field for present
		// coords with true, so the repository is queried once for each value of that flag.
		snapshot.existHotspotWithEmptyCoords = spatialRepository.existProjectElementStaticHotspotsLegacy(partitionKey, projectId, false);
		snapshot.existHotspotsWithCoords = spatialRepository.existProjectElementStaticHotspotsLegacy(partitionKey, projectId, true);
		return snapshot;
	}

	// --------------------------------------------------------------------------
	// find elementhotspots
	// --------------------------------------------------------------------------

	public List<ProjectElementHotspot> listProjectElementStaticHotspotsLegacy(ProjectMerged projectMerged, String hotspotId, Boolean located) {
		// The hotspotId and located arguments reach the repository as given;
		// listProjectElementHotspotsToMigrate passes null for both.
		return spatialRepository.listProjectElementStaticHotspotsLegacy(projectMerged.getPartitionKey(), projectMerged.getId(), projectMerged.getExclusionId(), hotspotId, located);
	}

	public List<ProjectElementHotspot> listProjectElementHotspotsToMigrate(ProjectMerged projectMerged, List<String> hotspotIds) {
		// Both calls below go through the proxied bean, so they run under its transactional
		// advice.
		HotspotSpatialService self = self();
		HotspotSpatialState spatialState = self.getHotspotSpatialState(projectMerged.getPartitionKey(), projectMerged.getId());
		if(spatialState.canMigrate()) {
			List<ProjectElementHotspot> toMigrate = self.listProjectElementStaticHotspotsLegacy(projectMerged, null, null);
			// A null or empty id list means no filtering. Otherwise every legacy hotspot is loaded
			// first and then filtered in memory; for example, ids ["a"] keep only the element
			// hotspots whose hotspot id is "a".
			if(hotspotIds != null && !hotspotIds.isEmpty()) {
				toMigrate = toMigrate.stream()
						.filter(eh -> hotspotIds.contains(eh.getHotspotId()))
						.collect(Collectors.toList());
			}
			return toMigrate;
		}else {
			// The empty list returned here is immutable, so callers must not add to it.
			return Collections.emptyList();
		}
	}

	// --------------------------------------------------------------------------
	// find spatial hotspots
	// --------------------------------------------------------------------------

	public List<BaseProjectElementSpatialHotspot> listBaseProjectElementSpatialHotspotByHotspotId(ProjectMerged projectMerged, String hotspotId, int distance) {
		return spatialRepository.listBaseProjectElementSpatialHotspotByHotspotId(projectMerged.getPartitionKey(), projectMerged.getId(), projectMerged.getExclusionId(), hotspotId, distance);
	}

	public List<ProjectElementSpatialHotspot> listProjectElementSpatialHotspotByElementId(ProjectMerged projectMerged, String elementUuid, int distance) {
		return spatialRepository.listProjectElementSpatialHotspotByElementId(projectMerged.getPartitionKey(), projectMerged.getId(), projectMerged.getExclusionId(), elementUuid, distance);
	}
	
	public ProjectElementSpatialHotspot selectProjectElementSpatialHotspot(
			ProjectMerged projectMerged, 
			BaseProjectElementHotspot.ProjectElementHotspotId elementHotspotId,
			String hotspotId) {
		// The repository expects the element uuid, then the hotspot id, then the element hotspot
		// id. Both ids come out of the composite elementHotspotId, with the hotspot id given
		// separately.
		return spatialRepository.selectProjectElementSpatialHotspot(
				projectMerged.getPartitionKey(), 
				projectMerged.getId(), 
				elementHotspotId.getElementUuid(),
				hotspotId,
				elementHotspotId.getElementHotspotId());
	}

	
	// --------------------------------------------------------------------------
	// recompute pitch and yaw for linked panoramas
	// --------------------------------------------------------------------------

	public <T extends BaseProjectElementHotspot> List<T> recomputeYawAndPitchForLinkedPanorama(ProjectMerged projectMerged, ProjectElementNode scan, List<T> dynamicHotspots) {

		// Recomputation needs three things: a non-empty list, a scan truview that has a symlink,
		// and project settings whose scanLink is off. Otherwise the input list is returned
		// unchanged, as the same instance.
		if(dynamicHotspots.size() > 0 && scan.getBucketElement().getTruview().hasSymlink() && !settingsService.selectSettings(projectMerged).isScanLink()) {
			SpatialLayer spatialLayer = elementService.resolveSpatialLayer(projectMerged, scan);
			Point3 scanCoords = Point3.width(scan.getBucketElement().getTruview().getCoords());
			// The north offset may be null here and is passed on as it is.
			Double scanNorthOffset = scan.getNorthOffsetDegree();
			// The overload is called through self(), so it runs through the proxy like the other
			// internal calls.
			dynamicHotspots = self().recomputeYawAndPitchForLinkedPanorama(spatialLayer, scanCoords, scanNorthOffset, dynamicHotspots);
		}

		return dynamicHotspots;
	}

	public <T extends BaseProjectElementHotspot> List<T>recomputeYawAndPitchForLinkedPanorama(SpatialLayer spatialLayer, Point3 scanCoords, Double panoNorthOffset, List<T> dynamicHotspots) {
		// Holds the element hotspot ids for which the locator finds no yaw and pitch; those
		// hotspots are dropped from the result.
		Set<String> unpositioned = new HashSet<>();
		dynamicHotspots.forEach(eh -> {
			Optional<LayerLocatorService.SpaceAxes> spaceAxesOpt = spatialLayer.locator().computeYawAndPitch(scanCoords, Point3.width(eh.getCoords()), panoNorthOffset);
			if(spaceAxesOpt.isPresent()) {
				LayerLocatorService.SpaceAxes axes = spaceAxesOpt.get();
				// Yaw and pitch are written straight into each hotspot's existing position object,
				// so the caller's hotspots change even though a new list may be returned.
				eh.getPosition().setYaw(axes.getYaw());
				eh.getPosition().setPitch(axes.getPitch());
			}else {
				// Entries are matched by element hotspot id, so if several list entries share that
				// id, all of them are dropped once any one of them fails.
				unpositioned.add(eh.getId().getElementHotspotId());
			}
		});
		// A new list is built only when some hotspot failed. For example, with three hotspots of
		// which one cannot be located, a new two-element list is returned while the input list
		// keeps all three.
		if(!unpositioned.isEmpty()) {
			dynamicHotspots = dynamicHotspots.stream()
					.filter(eh -> !unpositioned.contains(eh.getId().getElementHotspotId()))
					.collect(Collectors.toList());
		}
		return dynamicHotspots;
	}
	

	// --------------------------------------------------------------------------
	// resolve spring bean 
	// --------------------------------------------------------------------------

	private ApplicationContext applicationContext;
	@Override
	public void setApplicationContext(ApplicationContext applicationContext) throws BeansException {
		// Spring calls this during bean initialization, so the context is set before any request
		// reaches self().
		this.applicationContext = applicationContext;
	}
	
	private HotspotSpatialService self() {
		// getBean returns the Spring-managed instance, so calls made on it get the bean's proxy
		// behavior.
		return applicationContext.getBean(HotspotSpatialService.class);
	}
	
}
