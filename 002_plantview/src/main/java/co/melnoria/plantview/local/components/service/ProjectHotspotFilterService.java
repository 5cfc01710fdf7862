/*
 * Builds the filtered hotspot list of a merged project. Five lookups (exclusions, downloaded
 * bucket elements, tags, links, coords) run in parallel on this service's own pool, plus the
 * positioned hotspot ids for the positioned filters. The caller waits on all of them before the
 * repository streams candidate hotspots into a ResultHandler. The handler fills each hotspot from
 * the prefetched data, drops those failing the tag, exclusion or coords checks, and collects the
 * rest, which are then sorted.
 */
package co.melnoria.plantview.local.components.service;

import co.melnoria.components.system.thread.AbstractExecutorService;
import co.melnoria.plantview.local.components.ProjectMerged;
import co.melnoria.projects.domain.BaseBucketElement;
import co.melnoria.projects.domain.BaseProjectHotspot;
import co.melnoria.projects.domain.ProjectCompany;
import co.melnoria.projects.domain.ProjectHotspot;
import co.melnoria.projects.domain.ProjectHotspotCoords;
import co.melnoria.projects.domain.ProjectHotspotLink;
import co.melnoria.projects.domain.ProjectHotspotTag;
import co.melnoria.projects.repository.ProjectsRepository;
import co.melnoria.projects.util.FilterAndOpUtils;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ExecutionException;

import org.apache.ibatis.session.ResultHandler;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;
import org.springframework.transaction.annotation.Transactional;

@Service
public class ProjectHotspotFilterService extends AbstractExecutorService {

	/**
	 * Caller's filter options. Tags and exclusions each carry their own and/or flag,
	 * exclusionTarget and exclusionView choose how exclusions are matched, and title and
	 * filterType narrow the list further. The outer service reads the fields directly.
	 */
	public static class HotspotFilter {
		enum FilterType {
			IMPORT, MANUAL, WITH_COORDS, WITHOUT_COORDS, POSITIONED, NOT_POSITIONED;

			/**
			 * Only IMPORT and MANUAL map to an update type, looked up by constant name; the coords
			 * and position types return null and are checked in the result handler instead.
			 */
			public BaseProjectHotspot.UpdateType getUpdateType() {
				if (equals(IMPORT) || equals(MANUAL))
					return BaseProjectHotspot.UpdateType.valueOf(name());
				return null;
			}
		}

		private List<String> tags;
		private boolean tagsAndOp;

		private ProjectsRepository.ExclusionTarget exclusionTarget;
		private String exclusionView;
		private List<String> exclusions;
		private boolean exclusionsAndOp;

		private String title;

		private FilterType filterType;

		/// Getters & Setters ///
		// @formatter:off
		public List<String> getTags() { return tags; }
		public void setTags(List<String> tags) { this.tags = tags; }
		public boolean isTagsAndOp() { return tagsAndOp; }
		public void setTagsAndOp(boolean tagsAndOp) { this.tagsAndOp = tagsAndOp; }

		public ProjectsRepository.ExclusionTarget getExclusionTarget() { return exclusionTarget; }
		public void setExclusionTarget(ProjectsRepository.ExclusionTarget exclusionTarget) { this.exclusionTarget = exclusionTarget; }
		public String getExclusionView() { return exclusionView; }
		public void setExclusionView(String exclusionView) { this.exclusionView = exclusionView; }
		public List<String> getExclusions() { return exclusions; }
		public void setExclusions(List<String> exclusions) { this.exclusions = exclusions; }
		public boolean isExclusionsAndOp() { return exclusionsAndOp; }
		public void setExclusionsAndOp(boolean exclusionsAndOp) { this.exclusionsAndOp = exclusionsAndOp; }

		public String getTitle() { return title; }
		public void setTitle(String title) { this.title = title; }

		public FilterType getFilterType() { return filterType; }
		public void setFilterType(FilterType filterType) { this.filterType = filterType; }
		/**
		 * Null when no filter type is set; the value is passed unchanged to the repository query.
		 */
		public BaseProjectHotspot.UpdateType getUpdateType() { return filterType != null ? filterType.getUpdateType() : null; }
		// @formatter:on
	}

	protected final static Logger logger = LoggerFactory.getLogger(ProjectSearchService.class);

	@Autowired
	private ProjectsRepository projectRepository;

	@Autowired
	private ProjectElementService elementService;

	/**
	 * Sets the inherited pool settings, a thread-name prefix and a core size of 8, for the
	 * executor used by the lookups below.
	 */
	public ProjectHotspotFilterService() {
		poolPrefix = "hotspot-filter-";
		corePoolSize = 8;
	}

	@Transactional(readOnly = true)
	public List<ProjectHotspot> listHotspotFiltered(final ProjectMerged projectMerged, final HotspotFilter filter)
			throws InterruptedException, ExecutionException {

		// Filled by the result handler below, then sorted in place before it is returned.
		List<ProjectHotspot> hotspots = new ArrayList<>();
		FilterAndOpUtils.FilterOptionTag filterTag = new FilterAndOpUtils.FilterOptionTag(filter.tags, filter.tagsAndOp);
		FilterAndOpUtils.FilterOptionExclusion filterExclusion = new FilterAndOpUtils.FilterOptionExclusion(filter.exclusions, filter.exclusionsAndOp);

		// With the PLAIN target and selected exclusion ids, only those exclusions are fetched;
		// otherwise every hotspot exclusion of the project is mapped. Either map is keyed by the
		// plain hotspot id string.
		CompletableFuture<Map<String, List<ProjectCompany>>> exclusionsMapTask = CompletableFuture.supplyAsync(() -> {
			if (ProjectsRepository.ExclusionTarget.PLAIN.equals(filter.exclusionTarget) && filterExclusion.hasOptionIds()) {
				return elementService.mapProjectHotspotExclusionByExclusionId(projectMerged, filterExclusion.getOptionIds());
			}

			return elementService.mapProjectHotspotExclusion(projectMerged);
		}, executor);

		CompletableFuture<Set<BaseBucketElement.BucketElementId>> downloadedSetTask = CompletableFuture.supplyAsync(() -> {
			return elementService.bucketElementDownloadedSet(projectMerged.getPartitionKey(), projectMerged.getId());
		}, executor);

		CompletableFuture<Map<ProjectHotspot.ProjectHotspotId, List<ProjectHotspotTag>>> hotspotTagMapTask = CompletableFuture.supplyAsync(() -> {
			return elementService.mapProjectHotspotTag(projectMerged.getPartitionKey(), projectMerged.getId());
		}, executor);

		CompletableFuture<Map<ProjectHotspot.ProjectHotspotId, List<ProjectHotspotLink>>> hotspotLinkMapTask = CompletableFuture.supplyAsync(() -> {
			return elementService.mapProjectHotspotLink(projectMerged.getPartitionKey(), projectMerged.getId(), projectMerged.getExclusionId());
		}, executor);

		CompletableFuture<Map<ProjectHotspot.ProjectHotspotId, List<ProjectHotspotCoords>>> hotspotCoordsMapTask = CompletableFuture.supplyAsync(() -> {
			return elementService.mapProjectHotspotCoords(projectMerged.getPartitionKey(), projectMerged.getId());
		}, executor);

		// Positioned ids are needed only for POSITIONED and NOT_POSITIONED; other filters get an
		// already completed empty list so the waits below stay the same.
		CompletableFuture<List<String>> positionedSetTask = null;
		if (HotspotFilter.FilterType.POSITIONED.equals(filter.filterType) || HotspotFilter.FilterType.NOT_POSITIONED.equals(filter.filterType)) {
			positionedSetTask = CompletableFuture.supplyAsync(() -> {
				return projectRepository.listPositionedHotspotId(projectMerged.getPartitionKey(), projectMerged.getId(),
						projectMerged.getExclusionId());
			}, executor);
		} else {
			positionedSetTask = CompletableFuture.completedFuture(Collections.emptyList());
		}

		// Each get() blocks until its task is done; an exception inside a task surfaces here as
		// ExecutionException, which the method declares.
		Map<String, List<ProjectCompany>> exclusionsMap = exclusionsMapTask.get();
		Set<BaseBucketElement.BucketElementId> downloadedSet = downloadedSetTask.get();
		Map<ProjectHotspot.ProjectHotspotId, List<ProjectHotspotTag>> hotspotTagMap = hotspotTagMapTask.get();
		Map<ProjectHotspot.ProjectHotspotId, List<ProjectHotspotLink>> hotspotLinkMap = hotspotLinkMapTask.get();
		Map<ProjectHotspot.ProjectHotspotId, List<ProjectHotspotCoords>> hotspotCoordsMap = hotspotCoordsMapTask.get();
		// Copied into a HashSet so each hotspot's membership test is a hash lookup.
		Set<String> positionedSet = new HashSet<>(positionedSetTask.get());

		ResultHandler<ProjectHotspot> hotspotHandler = (resultContext) -> {
			ProjectHotspot hotspot = resultContext.getResultObject();
			// Notes are cleared on every streamed hotspot, including ones dropped later.
			hotspot.setNotes(null);

			// Tag filter
			elementService.setProjectHotspotTagToHotspot(hotspot, hotspotTagMap.get(hotspot.getId()));
			// Tags are attached before the check because andOpSkipHotspot reads them from the
			// hotspot itself.
			if (filterTag.andOpSkipHotspot(hotspot.getTags()))
				return;

			// Exclusion filter
			hotspot.setExclusions(exclusionsMap.get(hotspot.getId().getHotspotId()));
			// Exclusions are attached to every hotspot that gets this far, but the and-op skip
			// applies only to the PLAIN target.
			if (ProjectsRepository.ExclusionTarget.PLAIN.equals(filter.exclusionTarget) && filterExclusion.andOpSkip(hotspot.getExclusions()))
				return;

			// Coords filter
			elementService.setProjectHotspotCoordsToHotspot(hotspot, hotspotCoordsMap.get(hotspot.getId()));

			// A null and an empty coords list both count as no coords.
			boolean hasCoords = hotspot.getCoords() != null && !hotspot.getCoords().isEmpty();
			if (HotspotFilter.FilterType.WITH_COORDS.equals(filter.filterType)) {
				if (!hasCoords)
					return;
			} else if (HotspotFilter.FilterType.WITHOUT_COORDS.equals(filter.filterType)) {
				if (hasCoords)
					return;
			} else if (HotspotFilter.FilterType.POSITIONED.equals(filter.filterType)) {
				// POSITIONED keeps a hotspot that is in the positioned set or has coords;
				// NOT_POSITIONED keeps it only when neither holds. Example: a hotspot with coords
				// that is absent from the set is kept by POSITIONED and dropped by NOT_POSITIONED.
				if (!positionedSet.contains(hotspot.getId().getHotspotId()) && !hasCoords)
					return;
			} else if (HotspotFilter.FilterType.NOT_POSITIONED.equals(filter.filterType)) {
				if (positionedSet.contains(hotspot.getId().getHotspotId()) || hasCoords)
					return;
			}

			// Links and their downloaded flags are attached only to kept hotspots, after every
			// skip.
			elementService.setProjectHotspotLinkToHotspot(hotspot, hotspotLinkMap.get(hotspot.getId()));
			elementService.setBucketElementDownloadedToHotspotLinks(hotspot.getLinks(), downloadedSet);

			hotspots.add(hotspot);
		};

		// Tag, exclusion, title and update-type options go to the query, and each row it returns
		// passes through hotspotHandler.
		projectRepository.listProjectHotspotFiltered(projectMerged.getPartitionKey(), projectMerged.getId(), filterTag.hasNoOptions(),
				filterTag.getOptionIds(), filter.exclusionTarget, filter.exclusionView, filterExclusion.hasNoOptions(),
				filterExclusion.getOptionIds(), filter.title, filter.getUpdateType(), projectMerged.getExclusionId(), hotspotHandler);

		elementService.sortHotspotsFiltered(hotspots);

		return hotspots;
	}

	@Override
	protected Logger getLogger() {
		return logger;
	}

}
