/*
 * Searches the bucket elements of a merged project and returns each one wrapped with a use count
 * and an optional analyzer action, either as a flat list or grouped by bucket hash. Before
 * querying, search runs four lookups in parallel on the inherited executor: the ids of elements
 * held locally, the exclusions per element, the counters and the analyzer actions. It then streams
 * matching rows from the repository through a result handler that applies the tag, exclusion,
 * storage and state filters against those maps. Calls that need their own transaction go through
 * self(), the Spring proxy taken from the application context.
 */
package co.melnoria.plantview.local.components.service;

import co.melnoria.components.string.StringComparators;
import co.melnoria.components.system.thread.AbstractExecutorService;
import co.melnoria.plantview.local.components.ProjectMerged;
import co.melnoria.plantview.local.components.analyzer.domain.AnalyzerTaskElement;
import co.melnoria.plantview.local.components.analyzer.service.AnalyzerTaskElementService;
import co.melnoria.plantview.local.components.io.service.IOService;
import co.melnoria.plantview.local.components.session.Comparators;
import co.melnoria.plantview.local.web.interceptor.BucketElementFunctions;
import co.melnoria.projects.domain.BaseBucketElement.BucketElementId;
import co.melnoria.projects.domain.Bucket;
import co.melnoria.projects.domain.BucketElement;
import co.melnoria.projects.domain.Cubic;
import co.melnoria.projects.domain.Custom;
import co.melnoria.projects.domain.Dimension;
import co.melnoria.projects.domain.Exif;
import co.melnoria.projects.domain.ProjectCompany;
import co.melnoria.projects.domain.ProjectTag;
import co.melnoria.projects.domain.Scan;
import co.melnoria.projects.repository.ProjectsRepository;
import co.melnoria.projects.util.FilterAndOpUtils;

import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.TreeMap;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ExecutionException;
import java.util.stream.Collectors;

import org.apache.ibatis.session.ResultHandler;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.BeansException;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.context.ApplicationContext;
import org.springframework.context.ApplicationContextAware;
import org.springframework.stereotype.Service;
import org.springframework.transaction.annotation.Transactional;

@Service
@Transactional
public class BucketElementSearchService extends AbstractExecutorService implements
		ApplicationContextAware {

	/**
	 * Wraps a BucketElement found by search. Each getter shown here forwards to the wrapped
	 * element, while counter and action are written by the enclosing service after filtering.
	 * Being an inner class, each item keeps a reference to the service instance.
	 */
	public class BucketElementItem extends BucketElement {
		private int counter;
		private AnalyzerTaskElement.Action action;
		private BucketElement delegate;

		public int getCounter() {
			return counter;
		}

		public AnalyzerTaskElement.Action getAction() {
			return action;
		}

		@Override
		public Bucket getBucket() {
			return delegate.getBucket();
		}

		@Override
		public List<ProjectTag> getTags() {
			return delegate.getTags();
		}

		@Override
		public List<ProjectCompany> getExclusions() {
			return delegate.getExclusions();
		}

		@Override
		public BucketElementId getId() {
			return delegate.getId();
		}

		@Override
		public String getTarget() {
			return delegate.getTarget();
		}

		@Override
		public String getName() {
			return delegate.getName();
		}

		@Override
		public String getExt() {
			return delegate.getExt();
		}

		@Override
		public String getThumbnail() {
			return delegate.getThumbnail();
		}

		@Override
		public String getThumbnailChecksum() {
			return delegate.getThumbnailChecksum();
		}

		@Override
		public String getTiles() {
			return delegate.getTiles();
		}

		@Override
		public String getTilesChecksum() {
			return delegate.getTilesChecksum();
		}

		@Override
		public String getMimeType() {
			return delegate.getMimeType();
		}

		@Override
		public String getChecksum() {
			return delegate.getChecksum();
		}

		@Override
		public Long getSize() {
			return delegate.getSize();
		}

		@Override
		public Integer getPages() {
			return delegate.getPages();
		}

		@Override
		public Custom getCustom() {
			return delegate.getCustom();
		}

		@Override
		public Dimension getDimension() {
			return delegate.getDimension();
		}

		@Override
		public boolean hasDimension() {
			return delegate.hasDimension();
		}

		@Override
		public Cubic getCubic() {
			return delegate.getCubic();
		}

		@Override
		public Exif getExif() {
			return delegate.getExif();
		}

		@Override
		public Scan getTruview() {
			return delegate.getTruview();
		}

		@Override
		public Boolean getMerge() {
			return delegate.getMerge();
		}

		/**
		 * counter starts at 0 and action at null, and only search fills them in.
		 */
		public BucketElementItem(BucketElement delegate) {
			this.delegate = delegate;
		}
	}


	protected final static Logger logger = LoggerFactory.getLogger(BucketElementSearchService.class);

	/**
	 * Compared with the lower-cased groupBy argument, so it has to stay lower case.
	 */
	public static final String GROUP_BY_FOLDER = "folder";

	@Autowired
	private ProjectsRepository projectsRepository;

	@Autowired
	private ProjectElementService elementService;
	@Autowired
	private ServerModeInfoService modeInfoService;
	@Autowired
	private AnalyzerTaskElementService analyzerElementService;
	@Autowired
	private IOService ioService;

	private ApplicationContext applicationContext;

	private BucketElementFunctions beFunc = new BucketElementFunctions();

	/**
	 * Sets the name prefix and core size of the thread pool held by AbstractExecutorService, and
	 * search submits its four lookups to that executor.
	 */
	public BucketElementSearchService() {
		poolPrefix = "be-search-";
		corePoolSize = 6;
	}

	@Transactional(readOnly = true)
	public List<BucketElementItem> search(ProjectMerged merged,
	                                      BucketElementSearchRequest searchRequest) {
		// Taken once here and captured by the lambdas below, so countersMap and
		// analyzerTaskElementActionMap run through the proxy even on executor threads.
		BucketElementSearchService self = self();
		// The project's altitude is the offset given to the custom filter and to the altitude
		// check of the WITH_NO_ALTITUDE state.
		Double offset = merged.getAltitude();
		List<BucketElementItem> elements = new ArrayList<>();
		FilterAndOpUtils.FilterOptionTag filterTag = searchRequest.filterOptionTag();
		FilterAndOpUtils.FilterOptionExclusion filterExclusion = searchRequest.filterOptionExclusion();
		ProjectElementService.ItemCustomFilter customFilter = searchRequest.itemCustomFilter(offset);
		CompletableFuture<Set<BucketElementId>> downloadedSetTask = null;
		// In online mode the service supplies the downloaded ids, and the handler hides elements
		// missing from this set unless the request shows all storage.
		if (modeInfoService.isOnlineMode()) {
			downloadedSetTask = CompletableFuture.supplyAsync(
					() -> elementService.bucketElementDownloadedSet(
							merged.getPartitionKey(),
							merged.getId()),
					executor);
		} else {
			// Off line, an element counts as present when its target file exists under the
			// project's local path, and the handler reads this set only for the WITH_NO_DATA
			// state.
			downloadedSetTask = CompletableFuture.supplyAsync(
					() -> {
						List<BucketElement> belements = elementService
								.listBucketElementMicroWithBucket(
										merged.getPartitionKey(),
										merged.getId(),
										merged.getExclusionId());
						Set<BucketElementId> beids = belements.stream().filter(
										be -> Files.exists(ioService.elementTargetPath(
												merged.localPath(),
												merged.local(),
												be)))
								.map(BucketElement::getId)
								.collect(Collectors.toSet());
						return beids;
					}, executor);
		}
		// The remaining lookups start at once on the same executor, so the four queries overlap.
		CompletableFuture<Map<BucketElementId, List<ProjectCompany>>> exclusionsMapTask = CompletableFuture.supplyAsync(
				() -> elementService.mapBucketElementExclusion(merged), executor);
		CompletableFuture<Map<BucketElementId, Integer>> countersMapTask = CompletableFuture.supplyAsync(
				() -> self.countersMap(merged, searchRequest), executor);
		CompletableFuture<Map<BucketElementId, AnalyzerTaskElement.Action>> analyzerTaskElementActionMapTask = CompletableFuture.supplyAsync(
				() -> self.analyzerTaskElementActionMap(searchRequest), executor);
		try {
			// Blocks until every lookup has ended, and a failure or interrupt in any of them
			// aborts the search as a RuntimeException before any row is read.
			CompletableFuture.allOf(exclusionsMapTask, countersMapTask,
					analyzerTaskElementActionMapTask,
					downloadedSetTask).get();
		} catch (InterruptedException | ExecutionException e) {
			throw new RuntimeException(e);
		}
		Map<BucketElementId, List<ProjectCompany>> exclusionsMap;
		Map<BucketElementId, Integer> countersMap;
		Map<BucketElementId, AnalyzerTaskElement.Action> analyzerTaskElementActionMap;
		Set<BucketElementId> downloadedSet;
		try {
			exclusionsMap = exclusionsMapTask.get();
			countersMap = countersMapTask.get();
			analyzerTaskElementActionMap = analyzerTaskElementActionMapTask.get();
			downloadedSet = downloadedSetTask.get();
		} catch (InterruptedException | ExecutionException e) {
			throw new RuntimeException(e);
		}

		// Called once per row the repository streams. Each early return drops that row, and only
		// rows passing every check are appended to elements.
		ResultHandler<BucketElement> resultHandler = context -> {
			BucketElement be = context.getResultObject();
			if (customFilter.notActive(be)) return;
			if (filterTag.andOpSkip(be.getTags())) return;
			// Exclusions are attached before the exclusion filter because andOpSkip reads them
			// from the element, and an id with no entry gets null.
			be.setExclusions(exclusionsMap.get(be.getId()));
			// The exclusion filter runs here only for the PLAIN target, while the target itself is
			// also passed to the repository query.
			if (ProjectsRepository.ExclusionTarget.PLAIN.equals(searchRequest.getExclusionTarget()) &&
					filterExclusion.andOpSkip(be.getExclusions()))
				return;
			// Online, unless the request asks to show all storage, elements missing from the
			// downloaded set are dropped.
			if (modeInfoService.isOnlineMode() &&
					searchRequest.notStorageShowAll() &&
					!downloadedSet.contains(be.getId()))
				return;
			if (searchRequest.getState() != null) {
				switch (searchRequest.getState()) {
					case USED:
					case NOT_USED:
						// USED and NOT_USED share this branch. For example, NOT_USED with a count
						// of 3 drops the element, USED with no entry in countersMap drops it, and
						// NOT_USED with no entry keeps it. When the request names no counter,
						// countersMap is empty, so USED drops every element.
						boolean used = BucketElementSearchRequest.State.USED.equals(searchRequest.getState());
						Integer counter = countersMap.get(be.getId());
						if (counter != null) {
							if (counter > 0 && !used) return;
						} else if (used) return;
						break;
					case WITH_NO_DATE:
						// Keeps only elements that beFunc reports as having no date.
						if (beFunc.hasDate(be)) return;
						break;
					case WITH_NO_ALTITUDE:
						// Keeps only elements with no altitude, judged against the project offset.
						if (beFunc.hasAltitude(be, offset)) return;
						break;
					case WITH_NO_DATA:
						// Off line only, this keeps elements whose target file is missing locally.
						// In online mode this state filters nothing.
						if (modeInfoService.notOnlineMode()) {
							if (downloadedSet.contains(be.getId())) return;
						}
						break;
				}
			}
			BucketElementItem element = new BucketElementItem(be);
			// Elements absent from countersMap get 0, and action stays null when no analyzer entry
			// exists.
			element.counter = countersMap.getOrDefault(element.getId(), 0);
			element.action = analyzerTaskElementActionMap.get(element.getId());
			elements.add(element);
		};

		// The repository receives the bucket, mime group, name, analysis, tag and exclusion
		// options and hands each row to resultHandler, so elements is filled when this call
		// returns.
		projectsRepository.searchBucketElement(
				merged.getPartitionKey(), merged.getId(),
				filterTag.hasNoOptions(), filterTag.getOptionIds(),
				searchRequest.getExclusionTarget(), searchRequest.getExclusionView(),
				filterExclusion.hasNoOptions(), filterExclusion.getOptionIds(),
				searchRequest.getBuckets(), searchRequest.getMimeGroups(), searchRequest.getName(),
				searchRequest.getAnalysisId(),
				merged.getExclusionId(),
				resultHandler);
		return elements;
	}

	@Transactional
	public Map<?, List<BucketElementItem>> search(ProjectMerged merged, BucketElementSearchRequest searchRequest, String groupBy) {
		// groupBy is lower-cased before matching, so FOLDER and folder both group. A null value
		// fails here, and any other value throws IllegalArgumentException only after the search
		// has run.
		Objects.requireNonNull(groupBy, "groupBy cannot be null");
		// Called through the proxy so the read-only transaction of the list search applies.
		List<BucketElementItem> elements = self().search(merged, searchRequest);
		switch (groupBy.toLowerCase()) {
			case GROUP_BY_FOLDER:
				return groupByFolder(elements);
			default:
				throw new IllegalArgumentException("Invalid groupBy value");
		}
	}

	/**
	 * Groups by the hash of each element's bucket id into a TreeMap ordered by the natural string
	 * comparator, then sorts every group with baseBucketElementComparator. An empty input yields
	 * an empty map.
	 */
	public Map<?, List<BucketElementItem>> groupByFolder(List<BucketElementItem> elements) {
		Map<String, List<BucketElementItem>> grouped = elements.stream().collect(
				Collectors.groupingBy(e -> e.getBucket().getId().getHash(),
						() -> new TreeMap<>(StringComparators.getNaturalComparator()),
						Collectors.collectingAndThen(Collectors.toCollection(ArrayList::new),
								l -> {
									l.sort(Comparators.baseBucketElementComparator);
									return l;
								})
				)
		);
		return grouped;
	}

	/**
	 * Returns an empty map when the request names no counter. PROJECT counts use within the
	 * project, and every other counter value falls back to the tree count.
	 */
	protected Map<BucketElementId, Integer> countersMap(ProjectMerged merged, BucketElementSearchRequest searchRequest) {
		Map<BucketElementId, Integer> countersMap = Collections.emptyMap();
		if (searchRequest.getCounter() != null) {
			switch (searchRequest.getCounter()) {
				case PROJECT:
					countersMap = elementService.countBucketElementInProjectMap(
							merged.getPartitionKey(), merged.getId(),
							merged.getExclusionId());
					break;
				default:
					countersMap = elementService.countBucketElementInTreeMap(
							merged.getPartitionKey(), merged.getId(),
							merged.getExclusionId());
					break;
			}
		}
		return countersMap;
	}

	/**
	 * The map is filled only off line and with an analysis id. Each updated task element is keyed
	 * by a BucketElementId rebuilt from its project id, bucket hash and element hash.
	 * Collectors.toMap throws IllegalStateException if two task elements yield the same id.
	 */
	protected Map<BucketElementId, AnalyzerTaskElement.Action> analyzerTaskElementActionMap(BucketElementSearchRequest searchRequest) {
		Map<BucketElementId, AnalyzerTaskElement.Action> actionsMap = Collections.emptyMap();
		if (modeInfoService.notOnlineMode()) {
			if (searchRequest.getAnalysisId() != null) {
				actionsMap = analyzerElementService.listTaskElementUpdated(
								searchRequest.getAnalysisId())
						.stream()
						.collect(Collectors.toMap(ate -> BucketElementId.with(
												ate.getId().getProjectId(),
												ate.getId().getBucketHash(),
												ate.getId().getBucketElementHash()),
										AnalyzerTaskElement::getAction
								)
						);
			}
		}
		return actionsMap;
	}

	@Override
	public void setApplicationContext(ApplicationContext applicationContext) throws BeansException {
		this.applicationContext = applicationContext;
	}

	// Spring proxy of this bean, so that annotated methods called internally keep their transactions
	private BucketElementSearchService self() {
		return applicationContext.getBean(BucketElementSearchService.class);
	}

	@Override
	protected Logger getLogger() {
		return logger;
	}
}
