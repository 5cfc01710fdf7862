package co.melnoria.plantview.local.components.service;

import co.melnoria.components.jdbc.factory.UUIDFactory;
import co.melnoria.components.jdbc.statement.BulkStatement;
import co.melnoria.components.string.FormatUtils;
import co.melnoria.components.time.TimeUtils;
import co.melnoria.plantview.local.components.ProjectMerged;
import co.melnoria.plantview.local.components.exceptions.ProjectException;
import co.melnoria.plantview.local.components.exceptions.ProjectRenameException;
import co.melnoria.plantview.local.components.hotspots.exceptions.HotspotSpatialException;
import co.melnoria.plantview.local.components.hotspots.service.HotspotSpatialService;
import co.melnoria.plantview.local.components.hotspots.spatial.SpatialLayer;
import co.melnoria.plantview.local.components.hotspots.spatial.SpatialLayerService;
import co.melnoria.plantview.local.components.io.mimetype.MimeTypes;
import co.melnoria.plantview.local.components.leaflet.Point3;
import co.melnoria.plantview.local.components.pointcloud.service.TiltCorrectionService;
import co.melnoria.plantview.local.components.session.LocalProjectCache;
import co.melnoria.plantview.local.components.zoomify.service.ZoomifyService;
import co.melnoria.plantview.local.i18n.LocalMessages;
import co.melnoria.plantview.local.web.interceptor.BucketElementFunctions;
import co.melnoria.projects.domain.BaseProjectElement;
import co.melnoria.projects.domain.BaseProjectElementHotspot;
import co.melnoria.projects.domain.BaseProjectElementSpatialHotspot;
import co.melnoria.projects.domain.BaseProjectHotspot;
import co.melnoria.projects.domain.BucketElement;
import co.melnoria.projects.domain.ProjectElementHotspot;
import co.melnoria.projects.domain.ProjectElementNode;
import co.melnoria.projects.domain.ProjectElementSpatialHotspot;
import co.melnoria.projects.domain.ProjectHotspot;
import co.melnoria.projects.domain.ProjectHotspotCoords;
import co.melnoria.projects.domain.Scan;
import co.melnoria.projects.repository.ProjectsRepository;
import java.util.Collections;
import java.util.Date;
import java.util.List;
import java.util.Objects;
import java.util.Optional;
import java.util.stream.Collectors;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.context.ApplicationContextAware;
import org.springframework.stereotype.Service;
import org.springframework.transaction.annotation.Transactional;
import org.springframework.web.servlet.support.ServletUriComponentsBuilder;

@Service
@Transactional
public class ProjectElementService implements ApplicationContextAware {

	@Autowired
	private ProjectsRepository projectsRepository;
	@Autowired
	private LocalProjectCache localProjectCache;
	@Autowired
	private ZoomifyService zoomifyService;
	@Autowired
	private ProjectVtSettingsService settingsService;
	@Autowired
	private LocalMessages messages;
	@Autowired
	private HotspotSpatialService spatialService;
	@Autowired
	private TiltCorrectionService tiltCorrectionService;

	private BucketElementFunctions beFunc = new BucketElementFunctions();

	/**
	 * Fills tags, links and coords before sorting, and sets the downloaded flag on links only
	 * after the sort.
	 */
	@Transactional(readOnly = true)
	public List<ProjectHotspot> listHotspotByIds(String partitionKey, String projectId, String exclusionId, List<String> hotspotIds) {
		ProjectElementService self = self();
		// The select uses the project's cached exclusion id; the exclusionId argument is only
		// passed to the link step.
		List<ProjectHotspot> hotspots = BulkStatement.executeSelect(hotspotIds, c -> projectsRepository
				.listProjectHotspotByIds(partitionKey, projectId, c, localProjectCache.getProjectExclusionId(partitionKey, projectId)));
		self.addProjectHotspotTagToProjectHotspots(partitionKey, projectId, hotspots);
		self.addProjectHotspotLinkToProjectHotspots(partitionKey, projectId, exclusionId, hotspots);
		self.addProjectHotspotCoordsToProjectHotspots(partitionKey, projectId, hotspots);
		sortBaseHotspots(hotspots);
		self.addBucketElementDownloadedToHotspotLink(partitionKey, projectId, hotspots);
		return hotspots;
	}

	/**
	 * Rejects a null or blank title, a trimmed title over 255 characters, and a title already used
	 * in the project. The id, dates and update types are set only after every check passes.
	 */
	@Transactional
	public ProjectHotspot createHotspot(String partitionKey, ProjectHotspot hotspot) {
		if (hotspot.getTitle() != null && hotspot.getTitle().trim().length() != 0) {
			// The limit applies to the trimmed length, so surrounding spaces do not count toward
			// 255.
			if (hotspot.getTitle().trim().length() > 255) {
				throw new ProjectException(
						messages.getMessage("vld.project.hotspot.title.maxlength", new Object[] { 255 }));
			}
			ProjectHotspot existing = projectsRepository.selectProjectHotspotByTitle(partitionKey,
					hotspot.getId().getProjectId(), hotspot.getTitle(),
					localProjectCache.getProjectExclusionId(partitionKey, hotspot.getId().getProjectId()));
			if (existing != null) {
				// If the clashing hotspot has an exclusion, a different message is used, because
				// that hotspot exists but may not be visible.
				String errorMessage = "vld.project.hotspot.title.duplicate";
				if (existsHotspotExclusion(partitionKey, existing.getId().getProjectId(),
						existing.getId().getHotspotId())) {
					errorMessage = "vld.project.hotspot.title.duplicate_exclusion";
				}
				throw new ProjectException(messages.getMessage(errorMessage, new Object[] { hotspot.getTitle() }));
			}
			// One timestamp is used for both creation and update dates, so a new hotspot has equal
			// dates.
			Date now = TimeUtils.now();
			hotspot.getId().setHotspotId(UUIDFactory.significantBits());
			hotspot.setTitle(hotspot.getTitle().trim());
			hotspot.setCreationDate(now);
			hotspot.setCreationType(BaseProjectHotspot.UpdateType.MANUAL);
			hotspot.setUpdateType(BaseProjectHotspot.UpdateType.MANUAL);
			hotspot.setUpdateDate(now);
			projectsRepository.insertProjectHotspot(partitionKey, hotspot);
			return self().selectHotspot(localProjectCache.getProject(partitionKey, hotspot.getId().getProjectId()),
					hotspot.getId());
		} else {
			throw new ProjectException(messages.getMessage("vld.project.hotspot.title.required"));
		}
	}

	public ProjectHotspot selectHotspotByTitle(String partitionKey, String projectId, String title) {
		return projectsRepository.selectProjectHotspotByTitle(partitionKey, projectId, title,
				localProjectCache.getProjectExclusionId(partitionKey, projectId));
	}

	public boolean existsHotspotByTitle(String partitionKey, String projectId, String title) {
		return self().selectHotspotByTitle(partitionKey, projectId, title) != null;
	}

	public boolean existsHotspotExclusion(String partitionKey, String projectId, String hotspotId) {
		return projectsRepository.existsLocalProjectHotspotExclusion(partitionKey, projectId, hotspotId);
	}

	/**
	 * Marks the hotspot as manually updated and returns it re-read from the repository.
	 */
	@Transactional
	public ProjectHotspot updateHotspot(String partitionKey, ProjectHotspot hotspot) {
		hotspot.setUpdateType(BaseProjectHotspot.UpdateType.MANUAL);
		hotspot.setUpdateDate(TimeUtils.now());

		//  remove context from href link
		String contextUrl = ServletUriComponentsBuilder.fromCurrentContextPath().build().toString();
		// Strips this application's context path from links in the notes. fromCurrentContextPath
		// needs a bound request, so this method cannot run outside a web request.
		hotspot.setNotes(FormatUtils.removeContextFromURL(contextUrl, hotspot.getNotes()));

		projectsRepository.updateProjectHotspot(partitionKey, hotspot);
		return self().selectHotspot(localProjectCache.getProject(partitionKey, hotspot.getId().getProjectId()),
				hotspot.getId());
	}

	/**
	 * Renaming to an existing title throws ProjectRenameException rather than ProjectException.
	 * The message varies by the existing hotspot's exclusion, as in createHotspot.
	 */
	@Transactional
	public ProjectHotspot renameHotspot(String partitionKey, ProjectHotspot hotspot) {
		ProjectElementService self = self();
		ProjectHotspot existing = projectsRepository.selectProjectHotspotByTitle(partitionKey,
				hotspot.getId().getProjectId(), hotspot.getTitle(),
				localProjectCache.getProjectExclusionId(partitionKey, hotspot.getId().getProjectId()));
		if (existing != null) {
			String errorMessage = "vld.project.hotspot.title.duplicate";
			if (self.existsHotspotExclusion(partitionKey, existing.getId().getProjectId(),
					existing.getId().getHotspotId())) {
				errorMessage = "vld.project.hotspot.title.duplicate_exclusion";
			}
			throw new ProjectRenameException(messages.getMessage(errorMessage, new Object[] { hotspot.getTitle() }));
		}
		hotspot.setUpdateType(BaseProjectHotspot.UpdateType.MANUAL);
		hotspot.setUpdateDate(TimeUtils.now());
		projectsRepository.renameProjectHotspot(partitionKey, hotspot);
		return self.selectHotspot(localProjectCache.getProject(partitionKey, hotspot.getId().getProjectId()),
				hotspot.getId());
	}

	/**
	 * Reads the hotspot before deleting it, so the caller gets its last stored state.
	 */
	public ProjectHotspot deleteHotspot(String partitionKey, ProjectHotspot.ProjectHotspotId id) {
		ProjectHotspot deletedHotspot = self()
				.selectHotspot(localProjectCache.getProject(partitionKey, id.getProjectId()), id);
		projectsRepository.deleteProjectHotspot(partitionKey, id);
		return deletedHotspot;
	}

	/**
	 * The returned list is read before the bulk delete, so it holds the hotspots as they were.
	 */
	public List<ProjectHotspot> deleteHotspots(String partitionKey, String projectId, String exclusionId, List<String> hotspotIds) {
		List<ProjectHotspot> deletedHotspots = self().listHotspotByIds(partitionKey, projectId, exclusionId, hotspotIds);
		BulkStatement.execute(hotspotIds, c -> projectsRepository.bulkDeleteProjectHotspot(partitionKey, projectId, c));
		return deletedHotspots;
	}

	/**
	 * On a PVZ or VPZ panorama, where there is no symlink or scan linking is enabled, and the
	 * spatial layer locator is valid, the hotspot is stored as project hotspot coords. In every
	 * other case it is stored as a plain element hotspot.
	 */
	public ProjectElementHotspot createElementHotspot(ProjectMerged projectMerged, BaseProjectElement.ProjectElementId elementId,
			BaseProjectElementHotspot elementHotspot) {
		ProjectElementService self = self();
		ProjectElementNode element = selectProjectElementNode(projectMerged, elementId.getUuid());
	
		if ((MimeTypes.PVZ.is(element.getBucketElement()) || MimeTypes.VPZ.is(element.getBucketElement()))
				&& (beFunc.noSymlink(element.getBucketElement())
						|| settingsService.selectSettings(projectMerged).isScanLink())) {
			SpatialLayer spatialLayer = self.resolveSpatialLayer(projectMerged, element);
			// If the locator is invalid, execution falls through and the hotspot is stored as a
			// plain element hotspot.
			if (spatialLayer.locator().isValid()) {
				// Throws HotspotSpatialException before anything is written if the point is too
				// far from the scan.
				self.checkForSpatialHotspotDistanceOverflow(projectMerged, element.getBucketElement().getTruview(),
						elementHotspot);
				// The coords id is passed as null. The id used to re-read the hotspot is taken
				// from hotspotCoords after createHotspotCoords.
				ProjectHotspotCoords hotspotCoords = new ProjectHotspotCoords(projectMerged.getId(),
						elementHotspot.getHotspotId(), null, elementHotspot.getCoords().round(6));
				self.createHotspotCoords(projectMerged.getPartitionKey(), hotspotCoords);
				return self.selectElementHotspot(projectMerged,
						BaseProjectElementHotspot.ProjectElementHotspotId.with(hotspotCoords.getProjectId(), elementId.getUuid(),
								hotspotCoords.getCoordsId()),
						Optional.of(elementHotspot.getHotspotId()));
			}
		}
		// The plain path always gets a fresh element hotspot id, so any id sent by the caller is
		// replaced.
		elementHotspot.getId().setProjectId(elementId.getProjectId());
		elementHotspot.getId().setElementUuid(elementId.getUuid());
		elementHotspot.getId().setElementHotspotId(UUIDFactory.significantBits());
		elementHotspot.getCoords().round(6);
		projectsRepository.insertProjectElementHotspot(projectMerged.getPartitionKey(), elementHotspot);
		return self.selectElementHotspot(projectMerged, elementHotspot.getId(), Optional.of(elementHotspot.getHotspotId()));
	}

	/**
	 * Moves an existing hotspot and returns its re-read state. If no stored hotspot is found,
	 * nothing is written and the re-select result is returned.
	 */
	public BaseProjectElementHotspot locateElementHotspot(ProjectMerged projectMerged,
			BaseProjectElementHotspot elementHotspot) {
		ProjectElementService self = self();
		BaseProjectElementHotspot oldElementHotspot = self.selectBaseElementHotspot(projectMerged, elementHotspot.getId(),
				Optional.of(elementHotspot.getHotspotId()));
		if (oldElementHotspot != null) {
			// Whether the hotspot is spatial is decided by the stored hotspot's type, not by the
			// incoming object.
			if (isSpatial(oldElementHotspot)) {
				ProjectElementNode element = self.selectProjectElementNode(projectMerged, elementHotspot.getId().getElementUuid());
				self.checkForSpatialHotspotDistanceOverflow(projectMerged, element.getBucketElement().getTruview(),
						elementHotspot);
				ProjectHotspotCoords hotspotCoords = new ProjectHotspotCoords(projectMerged.getId(),
						elementHotspot.getHotspotId(), elementHotspot.getId().getElementHotspotId(),
						elementHotspot.getCoords().round(6));
				projectsRepository.updateProjectHotspotCoords(projectMerged.getPartitionKey(), hotspotCoords);
			} else {
				elementHotspot.getCoords().round(6);
				projectsRepository.updateProjectElementHotspotLocation(projectMerged.getPartitionKey(), elementHotspot);
			}
		}
		return self.selectBaseElementHotspot(projectMerged, elementHotspot.getId(), Optional.of(elementHotspot.getHotspotId()));
	}

	// bulk update using a temp table
	public List<ProjectElementHotspot> relocateElementHotspots(String partitionKey, String projectId, String exclusionId, String elementUuid,
			List<BaseProjectElementHotspot> baseElementHotspots) {
		// The temp table must be declared, filled and applied in this order.
		try {
			projectsRepository.relocateProjectElementHotspotDeclareTemp();
			projectsRepository.relocateProjectElementHotspotInsertTemp(partitionKey, baseElementHotspots);
			projectsRepository.relocateProjectElementHotspot();
		} catch (Throwable t) {
			// Any Throwable is rethrown as an unchecked exception, which lets the class-level
			// @Transactional roll back.
			throw new RuntimeException(t);
		} finally {
			// Drops the temp table in all cases, including failure.
			projectsRepository.relocateProjectElementHotspotDropTemp();
		}
		// Re-reads the moved hotspots by their element hotspot ids, so only those sent in are
		// returned.
		List<String> uuids = baseElementHotspots.stream().map(p -> p.getId().getElementHotspotId())
				.collect(Collectors.toList());
		List<ProjectElementHotspot> relocated = projectsRepository
				.listProjectElementHotspotByElementHotspotIds(partitionKey, projectId, elementUuid, uuids, exclusionId);
		return relocated;
	}

	/**
	 * Does nothing if the hotspot is not found. Spatial hotspots are removed through their coords,
	 * plain ones directly. The argument is returned, not the stored row.
	 */
	public BaseProjectElementHotspot deleteElementHotspot(ProjectMerged projectMerged,
			BaseProjectElementHotspot elementHotspot) {
		ProjectElementService self = self();
		BaseProjectElementHotspot oldElementHotspot = self.selectBaseElementHotspot(projectMerged, elementHotspot.getId(),
				Optional.of(elementHotspot.getHotspotId()));
		if (!Objects.isNull(oldElementHotspot)) {
			if (isSpatial(oldElementHotspot)) {
				self.deleteHotspotCoords(projectMerged, elementHotspot.getHotspotId(),
						elementHotspot.getId().getElementHotspotId());
			} else {
				projectsRepository.deleteProjectElementHotspot(projectMerged.getPartitionKey(),
						elementHotspot.getId());
			}
		}
		return elementHotspot;
	}
	
	public void bulkDeleteElementHotspots(String partitionKey, String projectId, List<BaseProjectElementHotspot.ProjectElementHotspotId> elementHotspotIds) {
		// An empty list is skipped, so no statement is issued.
		if(elementHotspotIds.size() > 0 )
			BulkStatement.execute(elementHotspotIds, e -> projectsRepository.bulkDeleteProjectElementHotspots(partitionKey, projectId, e));
	}

	/**
	 * Returns the matching hotspots as they were before deletion. The delete runs only if at least
	 * one matched.
	 */
	@Transactional
	public List<BaseProjectElementHotspot> deleteElementHotspotByElementUuidAndHotspotIds(ProjectMerged projectMerged,
			String elementUuid, List<String> hotspotIds) {
		List<BaseProjectElementHotspot> elementHotspots = self()
				.listBaseElementHotspotByElementUuidAndHotspotIds(projectMerged, elementUuid, hotspotIds);
		if(elementHotspots.size() > 0 ) {
			BulkStatement.execute(hotspotIds, c -> projectsRepository.deleteProjectElementHotspotByElementUuidAndHotspotIds(
					projectMerged.getPartitionKey(), projectMerged.getId(), elementUuid, c));
		}
		return elementHotspots;
	}

	public BaseProjectElementHotspot selectBaseElementHotspot(ProjectMerged projectMerged,
			BaseProjectElementHotspot.ProjectElementHotspotId elementHotspotId, Optional<String> hotspotId) {
		ProjectElementService self = self();
		BaseProjectElementHotspot hotspot = projectsRepository.selectBaseProjectElementHotspot(
				projectMerged.getPartitionKey(),
				elementHotspotId);
		// The spatial lookup needs the project hotspot id, so without hotspotId a missing row
		// stays null.
		if (hotspot == null && hotspotId.isPresent()) {
			// fall back to the spatial hotspot
			hotspot = spatialService.selectProjectElementSpatialHotspot(projectMerged, elementHotspotId,
					hotspotId.get());
			self.addPositionToSpatialElementHotspot(projectMerged, hotspot);
		}
		// The following steps also receive a null hotspot when nothing was found.
		self.addProjectHotspotTagToProjectElementHotspot(projectMerged.getPartitionKey(), hotspot);
		sortBaseProjectHotspotLinkAndTags(hotspot);
		self.addProjectHotspotExclusionToProjectElementHotspot(projectMerged, hotspot);
		return hotspot;
	}

	/**
	 * Like selectBaseElementHotspot, but also fills links and link bucket element data.
	 */
	public ProjectElementHotspot selectElementHotspot(ProjectMerged projectMerged,
			BaseProjectElementHotspot.ProjectElementHotspotId elementHotspotId, Optional<String> hotspotId) {
		ProjectElementService self = self();
		BaseProjectElementHotspot hotspot = projectsRepository.selectProjectElementHotspot(
				projectMerged.getPartitionKey(),
				elementHotspotId);
		if (hotspot == null && hotspotId.isPresent()) {
			// fall back to the spatial hotspot
			hotspot = spatialService.selectProjectElementSpatialHotspot(projectMerged, elementHotspotId,
					hotspotId.get());
			self.addPositionToSpatialElementHotspot(projectMerged, hotspot);
		}
		self.addProjectHotspotTagToProjectElementHotspot(projectMerged.getPartitionKey(), hotspot);
		self.addProjectHotspotLinkToProjectElementHotspot(projectMerged.getPartitionKey(), projectMerged.getExclusionId(),
				(ProjectElementHotspot) hotspot);
		sortBaseProjectHotspotLinkAndTags(hotspot);
		self.addProjectHotspotExclusionToProjectElementHotspot(projectMerged, hotspot);
		self.addBucketElementMimeGroupToHotspotLink(hotspot);
		self.addBucketElementTagsToHotspotLink(projectMerged.getPartitionKey(), projectMerged.getId(),
				hotspot);
		self.addBucketElementExclusionToHotspotLink(projectMerged, hotspot);
		self.addBucketElementDownloadedToHotspotLink(projectMerged.getPartitionKey(), projectMerged.getId(),
				hotspot);
		// A spatial hotspot returned by the fallback must also be a ProjectElementHotspot, or this
		// cast fails.
		return (ProjectElementHotspot) hotspot;
	}

	/**
	 * The argument must not be null; callers check for null first.
	 */
	private boolean isSpatial(Object elementHotspot) {
		return BaseProjectElementSpatialHotspot.class.isAssignableFrom(elementHotspot.getClass())
				|| ProjectElementSpatialHotspot.class.isAssignableFrom(elementHotspot.getClass());
	}

	/**
	 * Does nothing for null. Sets yaw and pitch from the spatial layer, then applies tilt
	 * correction for panorama scans.
	 */
	public void addPositionToSpatialElementHotspot(ProjectMerged projectMerged, BaseProjectElementHotspot hotspot) {
		if (hotspot != null) {
			ProjectElementNode scan = self().selectProjectElementNode(projectMerged, hotspot.getId().getElementUuid());

			// A new SpatialLayerService is built on each call, with this service rather than
			// self().
			SpatialLayerService spatialLayerCache = new SpatialLayerService(projectMerged, this, zoomifyService);
			SpatialLayer spatialLayer = spatialLayerCache.getLayerByChildUuid(hotspot.getId().getElementUuid());
			boolean scanLink = settingsService.selectSettings(projectMerged).isScanLink();
			spatialLayer.locator().setYawAndPitch(scan, hotspot, scanLink);

			BucketElement scanElement = scan.getBucketElement();
			// The same panorama test as in createElementHotspot: PVZ or VPZ, with no symlink or
			// scan linking enabled.
			boolean scanPanorama = (MimeTypes.PVZ.is(scanElement) || MimeTypes.VPZ.is(scanElement))
					&& (!scanElement.getTruview().hasSymlink() || scanLink);

			// Correction is skipped unless the locator produced both yaw and pitch.
			if (scanPanorama && hotspot.getPosition().getYaw() != null && hotspot.getPosition().getPitch() != null) {
				// apply the scan's tilt correction to the hotspot position
				LayerLocatorService.SpaceAxes axes = tiltCorrectionService.correctionOf(projectMerged, scanElement)
						.apply(LayerLocatorService.SpaceAxes.with(hotspot.getPosition().getYaw().doubleValue(),
								hotspot.getPosition().getPitch().doubleValue()));
				hotspot.getPosition().setYaw(axes.getYaw());
				hotspot.getPosition().setPitch(axes.getPitch());
			}
		}
	}

	public SpatialLayer resolveSpatialLayer(ProjectMerged projectMerged, ProjectElementNode scan) {
		SpatialLayerService spatialLayerCache = new SpatialLayerService(projectMerged, this, zoomifyService);
		return spatialLayerCache.getLayerByChildUuid(scan.getId().getUuid());
	}

	/**
	 * Uses the straight-line distance between the scan's coords and the hotspot's coords. For
	 * example, with a limit of 50, a distance of 50.0 passes and 50.1 throws.
	 */
	public void checkForSpatialHotspotDistanceOverflow(ProjectMerged projectMerged, Scan scan,
			BaseProjectElementHotspot elementHotspot) {
		int maxDistance = settingsService.selectSettings(projectMerged.getAccountId(), projectMerged.getId())
				.getHotspotDistance();
		double distance = Point3.width(scan.getCoords()).distanceTo(Point3.width(elementHotspot.getCoords()));

		if(distance > maxDistance)
			throw new HotspotSpatialException(messages.projectHotspotSpatialDistanceOverflow(distance, maxDistance));
			
	}
 
	/**
	 * An empty id list returns an immutable empty list without a query. Hotspots are sorted before
	 * exclusion and downloaded flags are added.
	 */
	public List<BaseProjectElementHotspot> listBaseElementHotspotByElementUuidAndHotspotIds(ProjectMerged projectMerged, String elementUuid, List<String> hotspotIds) {
		ProjectElementService self = self();
		if (hotspotIds.size() > 0) {
			List<BaseProjectElementHotspot> hotspots = BulkStatement.executeSelect(hotspotIds, c -> projectsRepository
					.listBaseProjectElementHotspotByElementUuidAndHotspotIds(projectMerged.getPartitionKey(),
							projectMerged.getId(), elementUuid, c, projectMerged.getExclusionId()));
			sortBaseHotspots(hotspots);
			self.addProjectHotspotExclusionToProjectElementHotspots(projectMerged, hotspots);
			self.addBucketElementDownloadedToHotspotLink(projectMerged.getPartitionKey(), projectMerged.getId(),
					hotspots);
			return hotspots;
		} else {
			return Collections.emptyList();
		}
	}
}
