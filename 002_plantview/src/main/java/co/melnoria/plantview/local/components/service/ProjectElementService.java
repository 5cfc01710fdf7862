package co.melnoria.plantview.local.components.service;

import static co.melnoria.components.web.util.PropertyUtil.nullIfEmpty;
import static co.melnoria.projects.domain.BaseBucketElement.BucketElementId.with;

import co.melnoria.components.jdbc.ibatis.ResultObjectMapUtils;
import co.melnoria.components.jdbc.statement.BulkStatement;
import co.melnoria.plantview.local.components.ProjectMerged;
import co.melnoria.plantview.local.components.hotspots.service.HotspotSpatialLocationsService;
import co.melnoria.plantview.local.components.hotspots.service.HotspotSpatialPositionsService;
import co.melnoria.plantview.local.components.hotspots.service.HotspotSpatialService;
import co.melnoria.plantview.local.components.io.mimetype.MimeTypeService;
import co.melnoria.plantview.local.components.online.BotConfigurationContextFactory;
import co.melnoria.plantview.local.components.pointcloud.service.TiltCorrectionService;
import co.melnoria.plantview.local.components.repository.LocalProjectRepository;
import co.melnoria.plantview.local.components.session.Comparators;
import co.melnoria.plantview.local.components.session.LocalProjectCache;
import co.melnoria.plantview.local.components.zoomify.service.ZoomifyService;
import co.melnoria.plantview.local.i18n.LocalMessages;
import co.melnoria.plantview.local.web.interceptor.BucketElementFunctions;
import co.melnoria.projects.domain.BaseBucketElement.BucketElementId;
import co.melnoria.projects.domain.BaseProjectElement.ProjectElementId;
import co.melnoria.projects.domain.Bucket;
import co.melnoria.projects.domain.Bucket.BucketId;
import co.melnoria.projects.domain.Bucket.Type;
import co.melnoria.projects.domain.BucketElement;
import co.melnoria.projects.domain.BucketElementPartitioned;
import co.melnoria.projects.domain.MimeGroup;
import co.melnoria.projects.domain.MimeGroupBucket;
import co.melnoria.projects.domain.MimeType;
import co.melnoria.projects.repository.ProjectsRepository;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.SortedMap;
import java.util.TreeMap;
import java.util.TreeSet;
import java.util.stream.Collectors;
import org.apache.ibatis.session.ResultHandler;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.context.ApplicationContext;
import org.springframework.context.ApplicationContextAware;
import org.springframework.stereotype.Service;
import org.springframework.transaction.annotation.Transactional;

@Service
@Transactional
public class ProjectElementService implements ApplicationContextAware {
	protected static final Logger logger = LoggerFactory.getLogger(ProjectElementService.class);

	@Autowired
	private ProjectsRepository projectsRepository;
	@Autowired
	private LocalProjectCache localProjectCache;
	@Autowired
	private LocalProjectRepository localProjectRepository;
	@Autowired
	private MimeTypeService mimeTypeService;
	@Autowired
	private ZoomifyService zoomifyService;
	@Autowired
	private ProjectFilterService filterService;
	@Autowired
	private ProjectPresetService presetService;
	@Autowired
	private ProjectVtSettingsService settingsService;
	@Autowired
	private LocalMessages messages;
	@Autowired
	private LocalStorageService localStorageService;
	@Autowired
	private BotConfigurationContextFactory configurationContextFactory;
	@Autowired
	private ServerModeInfoService modeInfoService;
	@Autowired
	private HotspotSpatialService spatialService;
	@Autowired
	private HotspotSpatialLocationsService spatialLocationsService;
	@Autowired
	private HotspotSpatialPositionsService spatialPositionsService;
	@Autowired
	private TiltCorrectionService tiltCorrectionService;

	private ApplicationContext applicationContext;
	private BucketElementFunctions beFunc = new BucketElementFunctions();

	//////////////////////////////////////////////// bucket 

	@Transactional(readOnly = true)
	public List<BucketElement> listMimeGroupBucketElement(String partitionKey, String projectId, String exclusionId, String bucketHash, String groupKey, String analysisId) {
		List<BucketElement> list =
				projectsRepository.listMimeGroupBucketElement(partitionKey, projectId, bucketHash,
						groupKey, nullIfEmpty(analysisId), exclusionId);
		Collections.sort(list, Comparators.baseBucketElementComparator);
		return list;
	}

	@Transactional(readOnly = true)
	public Map<BucketElementId, Integer> countBucketElementInTreeMap(String partitionKey, String projectId, String exclusionId) {
		Map<BucketElementId, Integer> counters = new HashMap<>();

		// Rows are streamed into the map. The key always uses the projectId argument, with the
		// row's bucket and element hashes. If two rows share a key, the last one wins.
		projectsRepository.countBucketElementInTree(partitionKey, projectId, exclusionId, context -> {
			@SuppressWarnings("unchecked")
			Map<String, Object> counter = (Map<String, Object>) context.getResultObject();
			counters.put(BucketElementId.with(projectId, ResultObjectMapUtils.getString(counter, "BUCKET_HASH"), ResultObjectMapUtils.getString(counter, "BUCKET_ELEMENT_HASH")),
					ResultObjectMapUtils.getInteger(counter, "TREE_COUNTER"));
		});
		
		return counters;
	}
	@Transactional(readOnly = true)
	public Map<BucketElementId, Integer> countBucketElementInProjectMap(String partitionKey, String projectId, String exclusionId) {
		Map<BucketElementId, Integer> counters = new HashMap<>();

		// Same shape as countBucketElementInTreeMap, but the value comes from PROJECT_COUNTER.
		projectsRepository.countBucketElementUsed(partitionKey, projectId, exclusionId, context -> {
			@SuppressWarnings("unchecked")
			Map<String, Object> counter = (Map<String, Object>) context.getResultObject();
			counters.put(BucketElementId.with(projectId, ResultObjectMapUtils.getString(counter, "BUCKET_HASH"), ResultObjectMapUtils.getString(counter, "BUCKET_ELEMENT_HASH")),
					ResultObjectMapUtils.getInteger(counter, "PROJECT_COUNTER"));
		});

		return counters;
	}

	/**
	 * A mutable bean holding a group key, a bucket hash and a client key. toString leaves out the
	 * fields that are null.
	 */
	public static class MimeGroupBucketCounter {

		private String groupKey;
		private String bucketHash;
		private String clientKey;

		public String getGroupKey() {
			return groupKey;
		}

		public void setGroupKey(String groupKey) {
			this.groupKey = groupKey;
		}

		public String getBucketHash() {
			return bucketHash;
		}

		public void setBucketHash(String bucketHash) {
			this.bucketHash = bucketHash;
		}

		public String getClientKey() {
			return clientKey;
		}

		public void setClientKey(String clientKey) {
			this.clientKey = clientKey;
		}

		@Override
		public String toString() {
			return "MimeGroupBucketCounter ["
					+ (groupKey != null ? "groupKey=" + groupKey + ", " : "")
					+ (bucketHash != null ? "bucketHash=" + bucketHash + ", " : "")
					+ (clientKey != null ? "clientKey=" + clientKey : "") + "]";
		}
	}

	@Transactional(readOnly = true)
	public List<MimeGroup> listMimeGroupProject(ProjectMerged projectMerged) {
		List<MimeGroup> mimeGroupList =
				projectsRepository.listMimeGroupProject(projectMerged.getPartitionKey(), projectMerged.getId(), projectMerged.getExclusionId());
		// Sorts in ascending priority, so the lowest value comes first.
		mimeGroupList.sort((a, b) -> a.getPriority() - b.getPriority());
		return mimeGroupList;
	}

	@Transactional(readOnly = true)
	public List<MimeGroup> listMimeGroupElement(ProjectMerged projectMerged) {
		List<MimeGroup> mimeGroupList =
				projectsRepository.listMimeGroupElement(projectMerged.getPartitionKey(), projectMerged.getId(), projectMerged.getExclusionId());
		mimeGroupList.sort((a, b) -> a.getPriority() - b.getPriority());
		return mimeGroupList;
	}

	@Transactional(readOnly = true)
	public List<MimeType> listMimeTypeProject(ProjectMerged projectMerged) {
		List<MimeType> mimeTypeList =
				projectsRepository.listMimeTypeProject(projectMerged.getPartitionKey(), projectMerged.getId(), projectMerged.getExclusionId());
		// Types are ordered by the priority of their group, lowest first. Types with equal group
		// priority keep their repository order because List.sort is stable.
		mimeTypeList.sort((a, b) -> a.getGroupPriority() - b.getGroupPriority());
		return mimeTypeList;
	}

	@Transactional(readOnly = true)
	public Bucket selectBucket(String partitionKey, BucketId bucketId) {
		return projectsRepository.selectBucket(partitionKey, bucketId);
	}

	@Transactional(readOnly = true)
	public List<Bucket> listBucketAvailable(ProjectMerged merged) {
		List<Bucket> list = projectsRepository.listBucketsAvailable(merged.getPartitionKey(), merged.getId(), merged.getExclusionId());
		Collections.sort(list, Comparators.bucketComparator());
		return list;
	}

	@Transactional(readOnly = true)
	public List<Bucket> listBucketProject(ProjectMerged merged) {
		List<Bucket> list = projectsRepository.listBucketsProject(merged.getPartitionKey(), merged.getId(), merged.getExclusionId());
		Collections.sort(list, Comparators.bucketComparator());
		return list;
	}

	@Transactional(readOnly = true)
	public List<MimeGroupBucket> mimeGroupBucketList(String partitionKey, String projectId, String exclusionId, String analysisId)  {
		List<MimeGroupBucket> list =
				projectsRepository.listMimeGroupBuckets(partitionKey, projectId, Type.MIME, nullIfEmpty(analysisId), exclusionId);
		Collections.sort(list, Comparators.mimeGroupBucketComparator());
		return list;
	}

	@Transactional(readOnly = true)
	public List<JstreeElementNode> mimeGroupBucketMapList(String partitionKey, String projectId) {
		Map<String, MimeGroup> mimeTypeGroupMap = mimeTypeService.getTypeGroupMap();
		// Group nodes that the comparator ranks equal collapse into one key, so their buckets
		// merge into one set. The output order follows this comparator.
		SortedMap<JstreeElementNode, Set<Bucket>> bucketMap = new TreeMap<>(Comparators.jstreeElementNodeFolderGroupComparator());

		ResultHandler<BucketElement> resultHandler = context -> {
			BucketElement be = context.getResultObject();
			MimeGroup mimeGroup = JstreeElementNodeFactory.decodeMimeGroup(be, mimeTypeGroupMap.get(be.getMimeType()));
			// The project id is null because this node serves only as a grouping key, not as a
			// tree node with a project.
			JstreeElementNode mimeGroupNode = JstreeElementNodeFactory.buildGroup(mimeGroup, null);

			Set<Bucket> buckets = bucketMap.get(mimeGroupNode);
			if (buckets == null) {
				// The TreeSet drops buckets that bucketComparator ranks equal, so each bucket
				// appears once per group.
				buckets = new TreeSet<>(Comparators.bucketComparator());
				bucketMap.put(mimeGroupNode, buckets);
			}
			buckets.add(be.getBucket());
		};
		
		// Only the project id is set on the lookup id, with null bucket and element hash.
		projectsRepository.listBucketElement(partitionKey, with(projectId, null, null), 
				localProjectCache.getProjectExclusionId(partitionKey, projectId), resultHandler);

		List<JstreeElementNode> bucketMapList = bucketMap.keySet().stream()
				.map(mg -> {
					// The bucket set is attached to the key node itself, after all rows have been
					// collected.
					mg.addData("buckets", bucketMap.get(mg));
					return mg;
				}).collect(Collectors.toList());

		return bucketMapList;
	}

	@Transactional(readOnly = true)
	public BucketElement selectBucketElement(ProjectMerged projectMerged, BucketElementId bei) {
		BucketElement bucketElement = projectsRepository.selectBucketElement(projectMerged.getPartitionKey(), bei);
		// Exclusion data is added after loading, in a separate call on the bean returned by
		// self().
		self().addBucketElementExclusionToBucketElement(projectMerged, bucketElement);
		return bucketElement;
	}

	@Transactional(readOnly = true)
	public BucketElement selectBucketElementLight(String partitionKey, BucketElementId bei) {
		return projectsRepository.selectBucketElementLight(partitionKey, bei);
	}

	@Transactional(readOnly = true)
	public BucketElement selectBucketElementMicro(String partitionKey, BucketElementId beId) {
		BucketElement bucketElement = projectsRepository.selectBucketElementMicro(partitionKey, beId);
		// Returns null when no row matches. Nothing is set in that case.
		if (bucketElement != null) {
			// The requested id is stored on the result. The placeholder folder bucket is then
			// built from its project id and bucket hash.
			bucketElement.setId(beId);
			bucketElement.setBucket(Bucket.dummyFolder(bucketElement.getId().getProjectId(), bucketElement.getId().getBucketHash()));
		}
		return bucketElement;
	}

	@Transactional(readOnly = true)
	public BucketElement selectBucketElementMicro(String partitionKey, String projectId, String bucketHash, String hash) {
		// Builds the id from its three parts and delegates to the BucketElementId overload.
		return self().selectBucketElementMicro(partitionKey, with(projectId, bucketHash, hash));
	}

	@Transactional(readOnly = true)
	public BucketElement selectBucketElementLight(String partitionKey, String projectId, String bucketHash, String hash) {
		return projectsRepository.selectBucketElementLight(partitionKey, with(projectId, bucketHash, hash));
	}

	@Transactional(readOnly = true)
	public boolean existsBucketElement(ProjectMerged merged, String bucketHash, String hash) {
		return projectsRepository.existsBucketElement(merged.getPartitionKey(), with(merged.getId(), bucketHash, hash), merged.getExclusionId(), false);
	}

	/**
	 * accountId is read in parallel with elements. Entry i is the partition key for element i, so
	 * accountId must be at least as long as elements, or get(i) throws.
	 */
	public void updateBucketElementTruviewMarkup(List<String> accountId, List<BucketElementPartitioned> elements) {
		ProjectElementService self = self();
		int imax = elements.size();
		for (int i=0; i<imax; ++i) {
			BucketElementPartitioned element = elements.get(i);
			// Each element is updated by its own call, one per index, in list order.
			self.updateBucketElementTruviewMarkup(accountId.get(i), element);
		}
	}

	public void updateBucketElementTruviewMarkup(String partitionKey, BucketElement bucketElement) {
		projectsRepository.updateBucketElementTruviewMarkup(partitionKey, bucketElement);
	}

	@Transactional(readOnly = true)
	public BucketElement selectBucketElementByElementUuid(String partitionKey, String projectId, String elementUuid) {
		ProjectElementId pedi = ProjectElementId.of(projectId, elementUuid);
		return projectsRepository.selectBucketElementByElementUuid(partitionKey, pedi);
	}

	@Transactional(readOnly = true)
	public BucketElement selectBucketElemenMicroByElementUuid(String partitionKey, String projectId, String elementUuid) {
		ProjectElementId pedi = ProjectElementId.of(projectId, elementUuid);
		BucketElement bucketElement = projectsRepository.selectBucketElementMicroByElementUuid(partitionKey, pedi);
		if (bucketElement != null) {
			// The placeholder bucket takes its project id and bucket hash from the id held by the
			// returned row.
			bucketElement.setBucket(Bucket.dummyFolder(bucketElement.getId().getProjectId(), bucketElement.getId().getBucketHash()));
		}
		return bucketElement;
	}

	@Transactional(readOnly = true)
	public List<BucketElement> listBucketElement(String partitionKey, String projectId) {
		return projectsRepository.listBucketElement(partitionKey, with(projectId), localProjectCache.getProjectExclusionId(partitionKey, projectId));
	}

	@Transactional(readOnly = true)
	public void listBucketElement(String partitionKey, String projectId, ResultHandler<BucketElement> resultHandler) {
		projectsRepository.listBucketElement(partitionKey, with(projectId), localProjectCache.getProjectExclusionId(partitionKey, projectId), resultHandler);
	}

	@Transactional(readOnly = true)
	public List<BucketElementId> listBucketElementIdAll(String partitionKey, String projectId) {
		return projectsRepository.listBucketElementIdAll(partitionKey, projectId, localProjectCache.getProjectExclusionId(partitionKey, projectId));
	}

	@Transactional(readOnly = true)
	public List<BucketElement> listBucketElementByIds(String partitionKey, String projectId, List<BucketElementId> ids) {
		List<BucketElement> elements = new ArrayList<>();
		// The ids go to the repository in chunks. Results are appended in the order the chunks are
		// run, and an empty id list yields an empty result.
		BulkStatement.execute(ids, chunk  -> {
			elements.addAll(projectsRepository.listBucketElementByIds(partitionKey, projectId, chunk));
		});
		return elements;
	}

	@Transactional(readOnly = true)
	public List<BucketElementPartitioned> listBucketElementByScanId(String uuid) {
		return projectsRepository.listBucketElementByScanId(uuid);
	}

	@Transactional(readOnly = true)
	public List<BucketElement> listBucketElementSymlinked(ProjectMerged projectMerged) {
		return projectsRepository.listBucketElementSymlinked(projectMerged.getPartitionKey(), projectMerged.getId(), projectMerged.getExclusionId());
	}

	@Transactional(readOnly = true)
	public List<BucketElement> listBucketElementByMimeType(ProjectMerged projectMerged, String mimeType) {
		return projectsRepository.listBucketElementByMimeType(projectMerged.getPartitionKey(), projectMerged.getId(), mimeType, projectMerged.getExclusionId());
	}

	public List<BucketElement> listBucketElementByMimeTypeForTruviewMarkupService(String partitionKey, String projectId) {
		// The exclusion id is passed as null here, while the project-scoped lists pass the
		// project's exclusion id. The mime type is fixed to "plantview/truview".
		return projectsRepository.listBucketElementByMimeType(partitionKey, projectId, "plantview/truview", null);
	}

	@Transactional(readOnly = true)
	public List<BucketElement> listBucketElementNotUsed(ProjectMerged projectMerged) {
		return projectsRepository.listBucketElementNotUsed(projectMerged.getPartitionKey(), projectMerged.getId(), projectMerged.getExclusionId());
	}

	@Transactional(readOnly = true)
	public Map<BucketElementId, BucketElement> maptBucketElementNotUsed(ProjectMerged projectMerged) {
		Map<BucketElementId, BucketElement> notInTree = new HashMap<>();
		projectsRepository.listBucketElementNotUsed(projectMerged.getPartitionKey(), projectMerged.getId(), projectMerged.getExclusionId(), context -> {
			BucketElement be = context.getResultObject();
			notInTree.put(be.getId(), be);
		});
		return notInTree;
	}

	@Transactional(readOnly = true)
	public List<JstreeElementNode> listJstreeGroupedBucketElements(ProjectMerged projectMerged) {
		// Elements present in this map are marked unused. Lookup relies on BucketElementId
		// equality with the ids streamed below.
		Map<BucketElementId, BucketElement> notInTree = self().maptBucketElementNotUsed(projectMerged);
		
		JstreeElementNode rootNode = JstreeElementNodeFactory.buildRootNode(projectMerged);
		List<JstreeElementNode> nodes = new ArrayList<>();
		nodes.add(rootNode);

		Map<String, MimeGroup> mimeTypeGroupMap = mimeTypeService.getTypeGroupMap();
		Map<String, JstreeElementNode> mimeGroupChecker = new HashMap<>();
		Map<String, List<JstreeElementNode>> mimeGroupBuckets = new HashMap<>();
		Map<String, JstreeElementNode> bucketChecker = new HashMap<>();
		Map<String, List<JstreeElementNode>> bucketElements = new HashMap<>();

		projectsRepository.listBucketElement(projectMerged.getPartitionKey(), with(projectMerged.getId(), null, null),
				projectMerged.getExclusionId(), context -> {
			BucketElement be = context.getResultObject();
			MimeGroup mimeGroup = JstreeElementNodeFactory.decodeMimeGroup(be, mimeTypeGroupMap.get(be.getMimeType()));
			JstreeElementNode groupNode = JstreeElementNodeFactory.buildGroup(mimeGroup, projectMerged.getId());
			if (!mimeGroupChecker.containsKey(groupNode.getId())) {
				mimeGroupChecker.put(mimeGroup.getKey(), groupNode);
				nodes.add(groupNode);
			}

			List<JstreeElementNode> mimeGroupBucket = mimeGroupBuckets.get(groupNode.getId());
			if (mimeGroupBucket == null) {
				mimeGroupBucket = new ArrayList<>();
				mimeGroupBuckets.put(groupNode.getId(), mimeGroupBucket);
			}

			JstreeElementNode bucketNode = JstreeElementNodeFactory.buildBucket(be, mimeGroup);
			if (!bucketChecker.containsKey(bucketNode.getId())) {
				bucketChecker.put(bucketNode.getId(), bucketNode);
				nodes.add(bucketNode);
				// A bucket is attached only to the group of the first row that introduced it.
				// Later rows with the same bucket id add nothing to any group's list.
				mimeGroupBucket.add(bucketNode);
			}

			// Every element gets an explicit "used" flag, TRUE or FALSE. The roll-up checks below
			// treat a missing flag as used.
			JstreeElementNode elementNode = JstreeElementNodeFactory.buildBucketElement(be, mimeGroup);
			elementNode.addData("bucketElementId", be.getId());
			if (notInTree.containsKey(be.getId())) {
				elementNode.addData("used", Boolean.FALSE);
				elementNode.addClass("jstree-node-disabled");
			}
			else {
				elementNode.addData("used", Boolean.TRUE);
			}

			List<JstreeElementNode> bucketElement = bucketElements.get(bucketNode.getId());
			if (bucketElement == null) {
				bucketElement = new ArrayList<>();
				bucketElements.put(bucketNode.getId(), bucketElement);
			}
			bucketElement.add(elementNode);

			// The result is a flat list. The root node comes first, then group, bucket and element
			// nodes in the order rows first produce them.
			nodes.add(elementNode);
		});

		// The bucket pass must run before the mime-group pass below. The group check reads the
		// "used" flag that this loop sets on bucket nodes.
		for (String bucketNodeKey : bucketElements.keySet()) {
			List<JstreeElementNode> elements = bucketElements.get(bucketNodeKey);
			// Every element node carries an explicit "used" Boolean, set above. A bucket is
			// disabled only when all of its elements are unused.
			boolean allDisabled = elements.stream().allMatch(e -> e.getData("used") != null && (Boolean) e.getData("used") == false);
			if (allDisabled) {
				JstreeElementNode bucketNode = bucketChecker.get(bucketNodeKey);
				bucketNode.addData("used", Boolean.FALSE);
				bucketNode.addClass("jstree-node-disabled");
			}
		}

		for (String mimeGroupKey : mimeGroupBuckets.keySet()) {
			List<JstreeElementNode> mimeGroups = mimeGroupBuckets.get(mimeGroupKey);
			// These lists hold bucket nodes, so a group is disabled only when every bucket
			// registered under it was disabled by the previous loop.
			boolean allDisabled = mimeGroups.stream().allMatch(e -> e.getData("used") != null && (Boolean) e.getData("used") == false);
			if (allDisabled) {
				JstreeElementNode groupNode = mimeGroupChecker.get(mimeGroupKey);
				groupNode.addData("used", Boolean.FALSE);
				groupNode.addClass("jstree-node-disabled");
			}
		}

		return nodes;
	}
}
