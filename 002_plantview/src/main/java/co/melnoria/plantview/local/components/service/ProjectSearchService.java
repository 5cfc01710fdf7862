/*
 * Runs a text, tag and exclusion search over one merged project and assembles the matching
 * elements, their parents and hotspots into one response. searchAll first loads four lookup tables
 * in parallel on the inherited executor: element exclusions, hotspot exclusions, hotspot tags and
 * downloaded bucket elements. It then feeds those tables into repository searches, whose per-row
 * callbacks wrap, annotate and filter each result. Hotspot links are searched first and grouped by
 * hotspot id, so hotspots reached only through a matching link can be fetched afterwards and
 * merged into the hotspot map. The two item classes forward their overridden accessors to the
 * repository objects they wrap, so setters called during the search change those objects, and they
 * add only search-specific flags.
 */
package co.melnoria.plantview.local.components.service;

import co.melnoria.components.string.StringComparators;
import co.melnoria.components.system.thread.AbstractExecutorService;
import co.melnoria.plantview.local.components.ProjectMerged;
import co.melnoria.plantview.local.components.io.mimetype.MimeTypes;
import co.melnoria.plantview.local.components.repository.ProjectSearchRepository;
import co.melnoria.projects.domain.AxisPoint;
import co.melnoria.projects.domain.BaseBucketElement;
import co.melnoria.projects.domain.BaseProjectElement;
import co.melnoria.projects.domain.BaseProjectHotspot;
import co.melnoria.projects.domain.BucketElement;
import co.melnoria.projects.domain.Coords;
import co.melnoria.projects.domain.Location;
import co.melnoria.projects.domain.MimeGroup;
import co.melnoria.projects.domain.ProjectCompany;
import co.melnoria.projects.domain.ProjectElement;
import co.melnoria.projects.domain.ProjectHotspot;
import co.melnoria.projects.domain.ProjectHotspotCoords;
import co.melnoria.projects.domain.ProjectHotspotLink;
import co.melnoria.projects.domain.ProjectHotspotTag;
import co.melnoria.projects.repository.ProjectsRepository;
import co.melnoria.projects.util.FilterAndOpUtils;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ExecutionException;
import java.util.function.Function;
import java.util.stream.Collectors;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.BeansException;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.context.ApplicationContext;
import org.springframework.context.ApplicationContextAware;
import org.springframework.stereotype.Service;
import org.springframework.transaction.annotation.Transactional;

@Service
@Transactional(readOnly = true)
public class ProjectSearchService extends AbstractExecutorService implements ApplicationContextAware {
	protected static final Logger logger = LoggerFactory.getLogger(ProjectSearchService.class);

	/**
	 * Values written through this wrapper land on the wrapped hotspot. A ProjectHotspot member not
	 * overridden here runs against the wrapper's own inherited state rather than the delegate's,
	 * so accessors added to the base type need forwarding for results to stay consistent.
	 */
	public static class ProjectHotspotItem extends ProjectHotspot {
		private ProjectHotspot delegate;
		/**
		 * Set to true only by searchMissingProjectHotspot, for hotspots that did not match the
		 * hotspot search themselves but own a matching link; searchProjectHotspotMap uses the
		 * one-argument constructor, leaving it false.
		 */
		private boolean transparent;
		/**
		 * Each item holds its own clone rather than the shared HOTSPOTS group object.
		 */
		private MimeGroup mimeGroup = MimeTypes.Groups.HOTSPOTS.group().clone();

		public boolean isTransparent() {
			return transparent;
		}

		public ProjectHotspotItem(ProjectHotspot delegate) {
			this.delegate = delegate;
		}

		public ProjectHotspotItem(ProjectHotspot delegate, boolean transparent) {
			this.delegate = delegate;
			this.transparent = transparent;
		}

		@Override
		public ProjectHotspot.ProjectHotspotId getId() {
			return delegate.getId();
		}

		@Override
		public void setId(ProjectHotspot.ProjectHotspotId id) {
			delegate.setId(id);
		}

		@Override
		public List<ProjectHotspotCoords> getCoords() {
			return delegate.getCoords();
		}

		@Override
		public void setCoords(List<ProjectHotspotCoords> coords) {
			delegate.setCoords(coords);
		}

		@Override
		public BaseProjectHotspot.UpdateType getCreationType() {
			return delegate.getCreationType();
		}

		@Override
		public void setCreationType(BaseProjectHotspot.UpdateType creationType) {
			delegate.setCreationType(creationType);
		}

		@Override
		public Date getCreationDate() {
			return delegate.getCreationDate();
		}

		@Override
		public void setCreationDate(Date creationDate) {
			delegate.setCreationDate(creationDate);
		}

		@Override
		public BaseProjectHotspot.UpdateType getUpdateType() {
			return delegate.getUpdateType();
		}

		@Override
		public void setUpdateType(BaseProjectHotspot.UpdateType updateType) {
			delegate.setUpdateType(updateType);
		}

		@Override
		public Date getUpdateDate() {
			return delegate.getUpdateDate();
		}

		@Override
		public void setUpdateDate(Date updateDate) {
			delegate.setUpdateDate(updateDate);
		}

		@Override
		public String getTitle() {
			return delegate.getTitle();
		}

		@Override
		public void setTitle(String title) {
			delegate.setTitle(title);
		}

		@Override
		public String getNotes() {
			return delegate.getNotes();
		}

		@Override
		public void setNotes(String notes) {
			delegate.setNotes(notes);
		}

		@Override
		public Boolean getMerge() {
			return delegate.getMerge();
		}

		@Override
		public void setMerge(Boolean merge) {
			delegate.setMerge(merge);
		}

		@Override
		public List<ProjectHotspotLink> getLinks() {
			return delegate.getLinks();
		}

		@Override
		public void setLinks(List<ProjectHotspotLink> links) {
			delegate.setLinks(links);
		}

		@Override
		public List<ProjectHotspotTag> getTags() {
			return delegate.getTags();
		}

		@Override
		public void setTags(List<ProjectHotspotTag> tags) {
			delegate.setTags(tags);
		}

		@Override
		public List<ProjectCompany> getExclusions() {
			return delegate.getExclusions();
		}

		@Override
		public void setExclusions(List<ProjectCompany> exclusions) {
			delegate.setExclusions(exclusions);
		}

		public MimeGroup getMimeGroup() {
			return mimeGroup;
		}

		/**
		 * Delegates so logs show the wrapped hotspot rather than the wrapper.
		 */
		@Override
		public String toString() {
			return delegate.toString();
		}
	}

	/**
	 * Same forwarding wrapper for project elements; its only addition is the downloaded flag,
	 * which searchProjectElement sets from the downloaded bucket-element set.
	 */
	public static class ProjectElementItem extends ProjectElement {
		private final ProjectElement delegate;
		private boolean downloaded;

		public boolean isDownloaded() {
			return downloaded;
		}

		public void setDownloaded(boolean downloaded) {
			this.downloaded = downloaded;
		}

		public ProjectElementItem(ProjectElement delegate) {
			this.delegate = delegate;
		}

		@Override
		public BucketElement getBucketElement() {
			return delegate.getBucketElement();
		}

		@Override
		public void setBucketElement(BucketElement bucketElement) {
			delegate.setBucketElement(bucketElement);
		}

		@Override
		public String getBucketHash() {
			return delegate.getBucketHash();
		}

		@Override
		public void setBucketHash(String bucketHash) {
			delegate.setBucketHash(bucketHash);
		}

		@Override
		public String getBucketElementHash() {
			return delegate.getBucketElementHash();
		}

		@Override
		public void setBucketElementHash(String bucketElementHash) {
			delegate.setBucketElementHash(bucketElementHash);
		}

		/**
		 * Forwarded as well, so the check uses the delegate's stored values rather than the
		 * wrapper's own inherited fields.
		 */
		@Override
		public boolean matchesMArkerDegreeOrig() {
			return delegate.matchesMArkerDegreeOrig();
		}

		@Override
		public boolean matchesNorthOffsetDegreeOrig() {
			return delegate.matchesNorthOffsetDegreeOrig();
		}

		@Override
		public String toString() {
			return delegate.toString();
		}

		@Override
		public BaseProjectElement.ProjectElementId getId() {
			return delegate.getId();
		}

		@Override
		public void setId(BaseProjectElement.ProjectElementId id) {
			delegate.setId(id);
		}

		@Override
		public String getName() {
			return delegate.getName();
		}

		@Override
		public void setName(String name) {
			delegate.setName(name);
		}

		@Override
		public String getParentUuid() {
			return delegate.getParentUuid();
		}

		@Override
		public void setParentUuid(String parentUuid) {
			delegate.setParentUuid(parentUuid);
		}

		@Override
		public Location getLocation() {
			return delegate.getLocation();
		}

		@Override
		public void setLocation(Location location) {
			delegate.setLocation(location);
		}

		@Override
		public Coords getCoords() {
			return delegate.getCoords();
		}

		@Override
		public void setCoords(Coords coords) {
			delegate.setCoords(coords);
		}

		@Override
		public Integer getAxisDegree() {
			return delegate.getAxisDegree();
		}

		@Override
		public void setAxisDegree(Integer axisDegree) {
			delegate.setAxisDegree(axisDegree);
		}

		@Override
		public AxisPoint getAxisPoint1() {
			return delegate.getAxisPoint1();
		}

		@Override
		public void setAxisPoint1(AxisPoint axisPoint1) {
			delegate.setAxisPoint1(axisPoint1);
		}

		@Override
		public AxisPoint getAxisPoint2() {
			return delegate.getAxisPoint2();
		}

		@Override
		public void setAxisPoint2(AxisPoint axisPoint2) {
			delegate.setAxisPoint2(axisPoint2);
		}

		@Override
		public Boolean getMarkerArrow() {
			return delegate.getMarkerArrow();
		}

		@Override
		public void setMarkerArrow(Boolean markerArrow) {
			delegate.setMarkerArrow(markerArrow);
		}

		@Override
		public Integer getMarkerDegree() {
			return delegate.getMarkerDegree();
		}

		@Override
		public void setMarkerDegree(Integer markerDegree) {
			delegate.setMarkerDegree(markerDegree);
		}

		@Override
		public Integer getMarkerDegreeOrig() {
			return delegate.getMarkerDegreeOrig();
		}

		@Override
		public void setMarkerDegreeOrig(Integer markerDegreeOrig) {
			delegate.setMarkerDegreeOrig(markerDegreeOrig);
		}

		@Override
		public Double getNorthOffsetDegree() {
			return delegate.getNorthOffsetDegree();
		}

		@Override
		public void setNorthOffsetDegree(Double northOffsetDegree) {
			delegate.setNorthOffsetDegree(northOffsetDegree);
		}

		@Override
		public Double getNorthOffsetDegreeOrig() {
			return delegate.getNorthOffsetDegreeOrig();
		}

		@Override
		public void setNorthOffsetDegreeOrig(Double northOffsetDegreeOrig) {
			delegate.setNorthOffsetDegreeOrig(northOffsetDegreeOrig);
		}

		@Override
		public Boolean getMerge() {
			return delegate.getMerge();
		}

		@Override
		public void setMerge(Boolean merge) {
			delegate.setMerge(merge);
		}
	}

	/**
	 * searchAll reads these fields directly, while getFilterOptionTag and getFilterOptionExclusion
	 * build the same filter options that searchAll builds inline.
	 */
	public static class SearchRequest {
		private String projectId;
		private String term;
		private List<String> tagIds;
		private boolean tagsAndOp;
		/**
		 * With PLAIN, the lookup tables are restricted to exclusionIds and the callbacks drop rows
		 * through filterExclusion.andOpSkip; any other target is only passed on to the repository,
		 * together with exclusionView.
		 */
		private ProjectsRepository.ExclusionTarget exclusionTarget;
		private String exclusionView;
		private List<String> exclusionIds;
		private boolean exclusionsAndOp;

		public String getProjectId() {
			return projectId;
		}

		public void setProjectId(String projectId) {
			this.projectId = projectId;
		}

		public String getTerm() {
			return term;
		}

		public void setTerm(String term) {
			this.term = term;
		}

		public List<String> getTagIds() {
			return tagIds;
		}

		public void setTagIds(List<String> tagIds) {
			this.tagIds = tagIds;
		}

		public boolean isTagsAndOp() {
			return tagsAndOp;
		}

		public void setTagsAndOp(boolean tagsAndOp) {
			this.tagsAndOp = tagsAndOp;
		}

		public ProjectsRepository.ExclusionTarget getExclusionTarget() {
			return exclusionTarget;
		}

		public void setExclusionTarget(ProjectsRepository.ExclusionTarget exclusionTarget) {
			this.exclusionTarget = exclusionTarget;
		}

		public String getExclusionView() {
			return exclusionView;
		}

		public void setExclusionView(String exclusionView) {
			this.exclusionView = exclusionView;
		}

		public List<String> getExclusionIds() {
			return exclusionIds;
		}

		public void setExclusionIds(List<String> exclusionIds) {
			this.exclusionIds = exclusionIds;
		}

		public boolean isExclusionsAndOp() {
			return exclusionsAndOp;
		}

		public void setExclusionsAndOp(boolean exclusionsAndOp) {
			this.exclusionsAndOp = exclusionsAndOp;
		}

		public FilterAndOpUtils.FilterOptionTag getFilterOptionTag() {
			return new FilterAndOpUtils.FilterOptionTag(tagIds, tagsAndOp);
		}

		public FilterAndOpUtils.FilterOptionExclusion getFilterOptionExclusion() {
			return new FilterAndOpUtils.FilterOptionExclusion(exclusionIds, exclusionsAndOp);
		}

		/**
		 * True only when no criterion would narrow the search: a null or blank term, no tag ids,
		 * and an exclusion target that is null, PLAIN with no ids, or VIEW with a blank view.
		 * Because && binds tighter than ||, each target is paired with its own emptiness test, and
		 * a non-null target other than PLAIN or VIEW always makes the request non-empty. Example:
		 * term " ", no tags, target VIEW, view "a" gives false, so searchAll runs.
		 */
		public boolean isEmpty() {
			return (term == null || term.trim().isEmpty())
					&& (tagIds == null || tagIds.isEmpty()) && (
							exclusionTarget == null
									|| ProjectsRepository.ExclusionTarget.PLAIN.equals(exclusionTarget)
											&& (exclusionIds == null || exclusionIds.isEmpty())
									|| ProjectsRepository.ExclusionTarget.VIEW.equals(exclusionTarget)
											&& (exclusionView == null || exclusionView.trim().isEmpty()));
		}

		public boolean notEmpty() {
			return !isEmpty();
		}
	}

	/**
	 * searchAll, as the enclosing class, writes the private fields directly; for an empty request
	 * every field stays null, which isEmpty and the two list checks treat as empty.
	 */
	public static class SearchResponse {
		/**
		 * Keyed by parent uuid and holding only parents that passed the MimeTypes.BLACK check, so
		 * some elements' parent uuids have no entry.
		 */
		private Map<String, ProjectElement> parents;
		private List<ProjectElement> elements;
		private List<ProjectHotspot> hotspots;

		public Map<String, ProjectElement> getParents() {
			return parents;
		}

		public List<ProjectElement> getElements() {
			return elements;
		}

		public List<ProjectHotspot> getHotspots() {
			return hotspots;
		}

		public boolean isEmpty() {
			return isElementsEmpty() && isHotspotsEmpty();
		}

		public boolean isHotspotsEmpty() {
			return isEmpty(hotspots);
		}

		public boolean isElementsEmpty() {
			return isEmpty(elements);
		}

		private boolean isEmpty(List<?> list) {
			return list == null || list.isEmpty();
		}

		/**
		 * Leaves out parents and any null list.
		 */
		@Override
		public String toString() {
			return "SearchResponse ["
					+ (elements != null ? "elements=" + elements + ", " : "")
					+ (hotspots != null ? "hotspots=" + hotspots : "") + "]";
		}
	}

	/**
	 * Each search method hands the repository a callback that receives one result row at a time;
	 * results are collected only inside those callbacks.
	 */
	@Autowired
	private ProjectSearchRepository searchRepository;

	@Autowired
	private ProjectElementService elementService;

	/**
	 * Set by Spring through setApplicationContext and read only by self().
	 */
	private ApplicationContext applicationContext;

	/**
	 * Configures the inherited pool name prefix and core size; searchAll's four lookup tasks run
	 * on the inherited executor.
	 */
	public ProjectSearchService() {
		poolPrefix = "search-";
		corePoolSize = 6;
	}

	/**
	 * For an empty request, returns a response with all fields null and queries nothing. Otherwise
	 * the work runs in two phases, parallel lookups and then sequential searches that consume
	 * them, so no callback ever sees a partly built table.
	 */
	public SearchResponse searchAll(ProjectMerged projectMerged, SearchRequest request)
			throws InterruptedException, ExecutionException {
		// Calls below go through the bean from the application context rather than this, so
		// Spring's proxy-based behaviour such as the class-level @Transactional applies to them; a
		// call on this would bypass the proxy.
		final ProjectSearchService self = self();

		final SearchResponse response = new SearchResponse();

		if (request.notEmpty()) {
			final FilterAndOpUtils.FilterOptionTag filterTag = new FilterAndOpUtils.FilterOptionTag(
					request.tagIds, request.tagsAndOp);
			final FilterAndOpUtils.FilterOptionExclusion filterExclusion = new FilterAndOpUtils.FilterOptionExclusion(
					request.exclusionIds, request.exclusionsAndOp);

			// With a PLAIN target and exclusion ids, only exclusions for those ids are mapped;
			// otherwise every exclusion of the project is loaded. Map.get returns null for an id
			// with no entry, and that null is what the callbacks set as exclusions.
			final CompletableFuture<Map<BaseBucketElement.BucketElementId, List<ProjectCompany>>> elementExclusionsMapTask = CompletableFuture
					.supplyAsync(() -> {
						if (ProjectsRepository.ExclusionTarget.PLAIN.equals(request.exclusionTarget)
								&& filterExclusion.hasOptionIds()) {
							return elementService.mapBucketElementExclusionByExclusionId(
									projectMerged,
									filterExclusion.getOptionIds());
						} else {
							return elementService.mapBucketElementExclusion(projectMerged);
						}
					}, executor);
			// Same choice for hotspots; this table is keyed by hotspot id string, not by the full
			// ProjectHotspotId.
			final CompletableFuture<Map<String, List<ProjectCompany>>> hotspotExclusionsMapTask = CompletableFuture
					.supplyAsync(() -> {
						if (ProjectsRepository.ExclusionTarget.PLAIN.equals(request.exclusionTarget)
								&& filterExclusion.hasOptionIds()) {
							return elementService.mapProjectHotspotExclusionByExclusionId(
									projectMerged,
									filterExclusion.getOptionIds());
						}
						return elementService.mapProjectHotspotExclusion(projectMerged);
					}, executor);
			// Keyed by the full ProjectHotspotId, unlike the exclusion and link tables, which use
			// the hotspot id string.
			final CompletableFuture<Map<ProjectHotspot.ProjectHotspotId, List<ProjectHotspotTag>>> projectHotspotTagMapTask = CompletableFuture
					.supplyAsync(() -> elementService.mapProjectHotspotTag(
							projectMerged.getPartitionKey(), projectMerged.getId()),
							executor);
			final CompletableFuture<Set<BaseBucketElement.BucketElementId>> downloadedSetTask = CompletableFuture
					.supplyAsync(() -> elementService.bucketElementDownloadedSet(
							projectMerged.getPartitionKey(), projectMerged.getId()),
							executor);

			// Waits for all four tasks. If any task failed, get throws ExecutionException out of
			// searchAll, and an interrupt surfaces as InterruptedException; after this the
			// per-task get calls return at once.
			CompletableFuture
					.allOf(elementExclusionsMapTask, hotspotExclusionsMapTask,
							projectHotspotTagMapTask,
							downloadedSetTask)
					.get();

			final Map<BaseBucketElement.BucketElementId, List<ProjectCompany>> elementExclusionsMap = elementExclusionsMapTask
					.get();
			final Map<String, List<ProjectCompany>> hotspotExclusionsMap = hotspotExclusionsMapTask.get();
			final Map<ProjectHotspot.ProjectHotspotId, List<ProjectHotspotTag>> projectHotspotTagMap = projectHotspotTagMapTask
					.get();
			final Set<BaseBucketElement.BucketElementId> downloadedSet = downloadedSetTask.get();

			// Links are searched before hotspots so their hotspot ids are known for the
			// missing-hotspot pass; the lookup tables are only read by every callback.
			final Map<String, List<ProjectHotspotLink>> projectHotspotLinkMap = self
					.searchProjectHotspotLinkGroupByHotspotId(
							projectMerged, request.term, filterTag,
							request.exclusionTarget, request.exclusionView, filterExclusion,
							downloadedSet, elementExclusionsMap);
			final Map<String, ProjectHotspot> projectHotspotMap = self.searchProjectHotspotMap(
					projectMerged, request.term, filterTag, request.exclusionTarget,
					request.exclusionView, filterExclusion, hotspotExclusionsMap,
					projectHotspotTagMap);

			// Every hotspot id that owns a matching link is passed, including ids already in
			// projectHotspotMap: those only get their links attached, while the rest are fetched
			// and added as transparent items. Hotspots with no matching link are not given links
			// here.
			if (projectHotspotLinkMap.keySet().size() > 0) {
				self.searchMissingProjectHotspot(projectMerged, projectHotspotLinkMap.keySet(),
						projectHotspotLinkMap,
						projectHotspotMap, request.exclusionTarget, request.exclusionView,
						filterExclusion, hotspotExclusionsMap,
						projectHotspotTagMap);
			}

			response.elements = self.searchProjectElement(projectMerged, request.term, filterTag,
					request.exclusionTarget,
					request.exclusionView, filterExclusion, downloadedSet, elementExclusionsMap);

			if (response.elements.isEmpty()) {
				response.parents = Collections.emptyMap();
			} else {
				// Distinct uuids keep the parent query to one entry per parent; e.g. three
				// elements under parents P, P and Q request [P, Q].
				final List<String> parentUuids = response.elements.stream()
						.map(ProjectElement::getParentUuid)
						.distinct()
						.collect(Collectors.toList());
				// Parents for which MimeTypes.BLACK.not(...) is false are dropped, so their
				// children sort as having no parent. Collectors.toMap throws IllegalStateException
				// if two returned parents share a uuid.
				response.parents = elementService.listProjectElementNodeByIds(projectMerged, parentUuids)
						.stream()
						.filter(e -> MimeTypes.BLACK.not(e.getBucketElement()))
						.collect(Collectors.toMap(p -> p.getId().getUuid(), Function.identity()));

				// Sorting needs the filtered parent map, so it runs only after parents are built.
				sortProjectElement(response.elements, response.parents);
			}

			// Copies the map values into a list so sortBaseHotspots can reorder them; HashMap
			// iteration order means nothing before that sort.
			response.hotspots = new ArrayList<>(projectHotspotMap.values());
			elementService.sortBaseHotspots(response.hotspots);
		}

		return response;
	}

	/**
	 * Returns elements in the order the repository delivers them. It passes the term, tag and
	 * exclusion options to the repository and, for each returned row, applies the tag andOpSkip
	 * check and, for a PLAIN target, the exclusion andOpSkip check.
	 */
	public List<ProjectElement> searchProjectElement(ProjectMerged projectMerged, String term,
			FilterAndOpUtils.FilterOptionTag filterTag, ProjectsRepository.ExclusionTarget exclusionTarget,
			String exclusionView,
			FilterAndOpUtils.FilterOptionExclusion filterExclusion,
			Set<BaseBucketElement.BucketElementId> downloadedSet,
			Map<BaseBucketElement.BucketElementId, List<ProjectCompany>> elementExclusionsMap) {
		List<ProjectElement> elements = new ArrayList<>();

		searchRepository.searchProjectElement(
				projectMerged.getPartitionKey(), projectMerged.getId(),
				term, filterTag.hasNoOptions(), filterTag.getOptionIds(),
				exclusionTarget,
				exclusionView, filterExclusion.hasNoOptions(), filterExclusion.getOptionIds(),
				projectMerged.getExclusionId(),
				context -> {
					// Wrapping attaches the downloaded flag without changing ProjectElement, but
					// the bucket element is still the delegate's, so setExclusions below changes
					// the repository object.
					ProjectElementItem element = new ProjectElementItem(
							(ProjectElement) context.getResultObject());
					// Runs before exclusions are attached because it reads only the bucket
					// element's tags; a skipped row is simply not added.
					if (filterTag.andOpSkip(element.getBucketElement().getTags())) {
						return;
					}

					/**
					 * set exclusions to element
					 */
					element.getBucketElement()
							.setExclusions(elementExclusionsMap
									.get(element.getBucketElement().getId()));

					/**
					 * plain exclusion target: skip elements rejected by the exclusion filter
					 */
					if (ProjectsRepository.ExclusionTarget.PLAIN.equals(exclusionTarget)
							&& filterExclusion.andOpSkip(element.getBucketElement().getExclusions())) {
						return;
					}

					// True when downloadedSet holds this bucket element's id, otherwise false.
					element.setDownloaded(
							downloadedSet.contains(element.getBucketElement().getId()));

					elements.add(element);
				});

		return elements;
	}

	/**
	 * Sorts by name, then by parent name.
	 */
	private void sortProjectElement(List<ProjectElement> elements, Map<String, ProjectElement> parents) {
		// One natural comparator is fetched once and reused for element names and parent names.
		final Comparator<String> comparator = StringComparators.getNaturalComparator();
		// Collections.sort is stable, so elements that compare equal keep the repository's order.
		// Names are tested with equals first, and any two names that differ as strings are ranked
		// by the comparator.
		Collections.sort(elements, (a, b) -> {

			/**
			 * if both elements have same name, order them by their parents names
			 */
			if (!a.getName().equals(b.getName())) {
				return comparator.compare(a.getName(), b.getName());
			} else {
				// A parent missing from the map, either never found or dropped by the BLACK
				// filter, counts as undefined. An element with a parent sorts after one without:
				// two "Pump" elements where only A has a parent come out as B, A. Two undefined
				// parents compare equal.
				final ProjectElement aparent = parents.get(a.getParentUuid());
				final boolean adef = Objects.nonNull(aparent);
				final ProjectElement bparent = parents.get(b.getParentUuid());
				final boolean bdef = Objects.nonNull(bparent);

				if (adef && !bdef) {
					return 1;
				} else if (!adef && bdef) {
					return -1;
				} else if (!adef && !bdef) {
					return 0;
				} else {
					return comparator.compare(aparent.getName(), bparent.getName());
				}
			}
		});
	}

	/**
	 * Completes projectHotspotMap in place for hotspots that own matching links and returns
	 * nothing.
	 */
	public void searchMissingProjectHotspot(ProjectMerged projectMerged,
			Collection<String> missingHotspotIds,
			Map<String, List<ProjectHotspotLink>> projectHotspotLinkMap,
			Map<String, ProjectHotspot> projectHotspotMap,
			ProjectsRepository.ExclusionTarget exclusionTarget, String exclusionView,
			FilterAndOpUtils.FilterOptionExclusion filterExclusion,
			Map<String, List<ProjectCompany>> hotspotExclusionsMap,
			Map<ProjectHotspot.ProjectHotspotId, List<ProjectHotspotTag>> hotspotTagMap) {
		searchRepository.searchProjectHotspotByHotspotId(
				projectMerged.getPartitionKey(), projectMerged.getId(),
				missingHotspotIds,
				exclusionTarget, exclusionView, filterExclusion.hasNoOptions(), filterExclusion.getOptionIds(),
				projectMerged.getExclusionId(),
				context -> {
					ProjectHotspot result = (ProjectHotspot) context.getResultObject();

					// A hotspot already found by the hotspot search keeps its item and its earlier
					// filtering; here it only receives its grouped links.
					if (projectHotspotMap.containsKey(result.getId().getHotspotId())) {
						ProjectHotspot hotspot = projectHotspotMap
								.get(result.getId().getHotspotId());
						hotspot.setLinks(
								projectHotspotLinkMap.get(hotspot.getId().getHotspotId()));
					} else {
						// New hotspots are marked transparent and get tags, links and exclusions
						// in that order; unlike searchProjectHotspotMap, no tag filter is applied
						// here, only the PLAIN exclusion filter.
						ProjectHotspotItem hotspot = new ProjectHotspotItem(
								(ProjectHotspot) context.getResultObject(), true);
						elementService.setProjectHotspotTagToHotspot(hotspot,
								hotspotTagMap.get(hotspot.getId()));
						hotspot.setLinks(
								projectHotspotLinkMap.get(hotspot.getId().getHotspotId()));
						hotspot.setExclusions(
								hotspotExclusionsMap.get(hotspot.getId().getHotspotId()));
						/**
						 * plain exclusion target: skip hotspots rejected by the exclusion filter
						 */
						if (ProjectsRepository.ExclusionTarget.PLAIN.equals(exclusionTarget)
								&& filterExclusion.andOpSkip(hotspot.getExclusions())) {
							return;
						}

						// Added only after the exclusion check, so a rejected hotspot stays out of
						// the response even though its links matched.
						projectHotspotMap.put(hotspot.getId().getHotspotId(), hotspot);
					}
				});
	}

	/**
	 * Returns hotspots keyed by hotspot id string; if the repository yields the same hotspot id
	 * twice, the later item replaces the earlier one.
	 */
	public Map<String, ProjectHotspot> searchProjectHotspotMap(ProjectMerged projectMerged, String term,
			FilterAndOpUtils.FilterOptionTag filterTag, ProjectsRepository.ExclusionTarget exclusionTarget,
			String exclusionView,
			FilterAndOpUtils.FilterOptionExclusion filterExclusion,
			Map<String, List<ProjectCompany>> hotspotExclusionsMap,
			Map<ProjectHotspot.ProjectHotspotId, List<ProjectHotspotTag>> hotspotTagMap) {
		final Map<String, ProjectHotspot> hotspotListMap = new HashMap<>();

		searchRepository.searchProjectHotspot(
				projectMerged.getPartitionKey(), projectMerged.getId(),
				term, filterTag.hasNoOptions(), filterTag.getOptionIds(),
				exclusionTarget, exclusionView, filterExclusion.hasNoOptions(),
				filterExclusion.getOptionIds(), projectMerged.getExclusionId(),
				context -> {
					ProjectHotspotItem hotspot = new ProjectHotspotItem(
							(ProjectHotspot) context.getResultObject());
					// Tags must be attached before the tag filter, because andOpSkipHotspot reads
					// them from the hotspot.
					elementService.setProjectHotspotTagToHotspot(hotspot,
							hotspotTagMap.get(hotspot.getId()));
					if (filterTag.andOpSkipHotspot(hotspot.getTags())) {
						return;
					}

					hotspot.setExclusions(
							hotspotExclusionsMap.get(hotspot.getId().getHotspotId()));
					/**
					 * plain exclusion target: skip hotspots rejected by the exclusion filter
					 */
					if (ProjectsRepository.ExclusionTarget.PLAIN.equals(exclusionTarget)
							&& filterExclusion.andOpSkip(hotspot.getExclusions())) {
						return;
					}

					hotspotListMap.put(hotspot.getId().getHotspotId(), hotspot);
				});

		return hotspotListMap;
	}

	/**
	 * Each list keeps callback order, and a hotspot id with no surviving link gets no key, so
	 * keySet is exactly the set of hotspots that searchAll completes later.
	 */
	public Map<String, List<ProjectHotspotLink>> searchProjectHotspotLinkGroupByHotspotId(
			ProjectMerged projectMerged, String term,
			FilterAndOpUtils.FilterOptionTag filterTag, ProjectsRepository.ExclusionTarget exclusionTarget,
			String exclusionView,
			FilterAndOpUtils.FilterOptionExclusion filterExclusion,
			Set<BaseBucketElement.BucketElementId> downloadedSet,
			Map<BaseBucketElement.BucketElementId, List<ProjectCompany>> elementExclusionsMap) {
		final Map<String, List<ProjectHotspotLink>> hotspotLinkListMap = new HashMap<>();

		searchRepository.searchProjectHotspotLink(
				projectMerged.getPartitionKey(),
				projectMerged.getId(),
				term, filterTag.hasNoOptions(), filterTag.getOptionIds(),
				exclusionTarget, exclusionView, filterExclusion.hasNoOptions(),
				filterExclusion.getOptionIds(), projectMerged.getExclusionId(),
				context -> {
					// Link rows are used as returned, without a wrapper, because the link type has
					// its own downloaded setter.
					ProjectHotspotLink hotspotLink = (ProjectHotspotLink) context.getResultObject();
					if (filterTag.andOpSkip(hotspotLink.getBucketElement().getTags())) {
						return;
					}

					/**
					 * set exclusions to element
					 */
					hotspotLink.getBucketElement()
							.setExclusions(elementExclusionsMap
									.get(hotspotLink.getBucketElement().getId()));
					/**
					 * plain exclusion target: skip links rejected by the exclusion filter
					 */
					if (ProjectsRepository.ExclusionTarget.PLAIN.equals(exclusionTarget)
							&& filterExclusion
									.andOpSkip(hotspotLink.getBucketElement().getExclusions())) {
						return;
					}

					hotspotLink.setDownloaded(downloadedSet
							.contains(hotspotLink.getBucketElement().getId()));

					final String hotspotId = hotspotLink.getId().getHotspotId();
					// computeIfAbsent creates the list on a hotspot's first link; e.g. links L1
					// and L2 of hotspot H yield {H: [L1, L2]}.
					hotspotLinkListMap.computeIfAbsent(hotspotId, hid -> new ArrayList<>())
							.add(hotspotLink);
				});

		return hotspotLinkListMap;
	}

	protected Logger getLogger() {
		return logger;
	}

	/**
	 * Spring calls this during bean setup, before searchAll can use self().
	 */
	@Override
	public void setApplicationContext(ApplicationContext applicationContext) throws BeansException {
		this.applicationContext = applicationContext;
	}

	/**
	 * Looks the bean up by type on every call; getBean throws if the context holds none or more
	 * than one ProjectSearchService bean.
	 */
	private ProjectSearchService self() {
		return applicationContext.getBean(ProjectSearchService.class);
	}
}
