/*
 * Spring service that reads and changes a project's data through ProjectsRepository: bucket
 * elements grouped by bucket and mime group, the project element tree built on them, hotspots with
 * their tags, links, coordinates and company exclusions, and the 3D references kept per point of
 * view. Read methods fetch rows, often streaming them through MyBatis ResultHandler callbacks,
 * then sort them and enrich them with exclusions and a downloaded flag before returning them or
 * turning them into JstreeElementNode lists. Write methods run chunked bulk statements through
 * BulkStatement, or stage rows in a temporary table that is declared, filled, merged and dropped
 * in that order, and then re-read the changed rows. Calls into its own public methods mostly go
 * through self(), the Spring bean, so their transaction settings apply. ProjectMerged supplies the
 * partition key, project id and exclusion id that scope most queries.
 */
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
import co.melnoria.components.web.jstree.NodeStateFactory;
import co.melnoria.plantview.local.components.io.mimetype.MimeTypes;
import co.melnoria.projects.domain.BaseBucketElement;
import co.melnoria.projects.domain.BaseProjectElement;
import co.melnoria.projects.domain.Project;
import co.melnoria.projects.domain.ProjectCompany;
import co.melnoria.projects.domain.ProjectElementHotspot;
import co.melnoria.projects.domain.ProjectElementNode;
import co.melnoria.projects.util.FilterAndOpUtils;
import java.time.LocalDate;
import java.util.HashSet;
import org.apache.ibatis.session.ResultContext;
import co.melnoria.plantview.local.components.domain.MimeGroupNodeStats;
import co.melnoria.plantview.local.components.zoomify.ZoomifyConfig;
import co.melnoria.plantview.local.components.zoomify.ZoomifyOptions;
import co.melnoria.projects.domain.MimeGroupNode;
import co.melnoria.projects.domain.ProjectElement;
import co.melnoria.projects.domain.ProjectHotspot;
import co.melnoria.projects.domain.factory.ProjectElementUuidFactory;
import java.util.Objects;
import java.util.Optional;
import co.melnoria.components.jdbc.factory.UUIDFactory;
import co.melnoria.components.string.FormatUtils;
import co.melnoria.components.time.TimeUtils;
import co.melnoria.plantview.local.components.exceptions.ProjectException;
import co.melnoria.plantview.local.components.exceptions.ProjectRenameException;
import co.melnoria.plantview.local.components.hotspots.exceptions.HotspotSpatialException;
import co.melnoria.plantview.local.components.hotspots.spatial.SpatialLayer;
import co.melnoria.plantview.local.components.hotspots.spatial.SpatialLayerService;
import co.melnoria.plantview.local.components.leaflet.Point3;
import co.melnoria.projects.domain.BaseProjectElementHotspot;
import co.melnoria.projects.domain.BaseProjectElementSpatialHotspot;
import co.melnoria.projects.domain.BaseProjectHotspot;
import co.melnoria.projects.domain.ProjectElementSpatialHotspot;
import co.melnoria.projects.domain.ProjectHotspotCoords;
import co.melnoria.projects.domain.Scan;
import java.util.Date;
import org.springframework.web.servlet.support.ServletUriComponentsBuilder;
import co.melnoria.components.string.StringComparators;
import co.melnoria.plantview.local.components.hotspots.spatial.engines.positions.SpatialPositionsResponse;
import co.melnoria.projects.domain.ProjectHotspotLink;
import java.util.function.Function;
import java.util.stream.Stream;
import co.melnoria.plantview.local.components.domain.Identity;
import co.melnoria.projects.domain.BucketElementExclusion;
import co.melnoria.projects.domain.ProjectHotspotExclusion;
import co.melnoria.projects.domain.ProjectHotspotTag;
import co.melnoria.projects.domain.ProjectTag;
import co.melnoria.components.web.util.PropertyUtil;
import co.melnoria.projects.domain.BucketElementTag;
import co.melnoria.components.jdbc.ibatis.LogResultHandler;
import co.melnoria.e57.Scale;
import co.melnoria.projects.domain.Custom;
import co.melnoria.projects.domain.ProjectFilter;
import co.melnoria.projects.domain.ProjectPreset;
import co.melnoria.projects.domain.Exif;
import co.melnoria.projects.domain.Location;
import co.melnoria.projects.domain.Position;
import co.melnoria.projects.domain.ProjectElement3DId;
import co.melnoria.projects.domain.ProjectElement3DPosition;
import java.time.format.DateTimeFormatter;
import org.springframework.beans.BeansException;

@Service
@Transactional
public class ProjectElementService implements ApplicationContextAware {
	/**
	 * Written to only by logQuery, when a diagnostic query fails.
	 */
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

	/**
	 * Set by Spring through setApplicationContext; self() uses it to look up this service's own
	 * bean.
	 */
	private ApplicationContext applicationContext;
	/**
	 * Shared helper that reads a bucket element's date, altitude and symlink state; the filters
	 * and the custom-property scans all go through it.
	 */
	private BucketElementFunctions beFunc = new BucketElementFunctions();

	//////////////////////////////////////////////// bucket 

	@Transactional(readOnly = true)
	public List<BucketElement> listMimeGroupBucketElement(String partitionKey, String projectId, String exclusionId, String bucketHash, String groupKey, String analysisId) {
		// Result is sorted in memory with baseBucketElementComparator, so the order of the
		// repository query does not matter to callers.
		List<BucketElement> list =
				projectsRepository.listMimeGroupBucketElement(partitionKey, projectId, bucketHash,
						groupKey, nullIfEmpty(analysisId), exclusionId);
		Collections.sort(list, Comparators.baseBucketElementComparator);
		return list;
	}

	/**
	 * Builds element id → count from the repository's TREE_COUNTER column. Rows stream through the
	 * callback one at a time and each becomes one map entry; a second row with the same key
	 * overwrites the first. The map is complete only after countBucketElementInTree returns, since
	 * it is filled inside the callback.
	 */
	@Transactional(readOnly = true)
	public Map<BucketElementId, Integer> countBucketElementInTreeMap(String partitionKey, String projectId, String exclusionId) {
		Map<BucketElementId, Integer> counters = new HashMap<>();

		projectsRepository.countBucketElementInTree(partitionKey, projectId, exclusionId, context -> {
			@SuppressWarnings("unchecked")
			Map<String, Object> counter = (Map<String, Object>) context.getResultObject();
			// The key takes the projectId argument plus BUCKET_HASH and BUCKET_ELEMENT_HASH from
			// the row; the project id is not read from the row.
			counters.put(BucketElementId.with(projectId, ResultObjectMapUtils.getString(counter, "BUCKET_HASH"), ResultObjectMapUtils.getString(counter, "BUCKET_ELEMENT_HASH")),
					ResultObjectMapUtils.getInteger(counter, "TREE_COUNTER"));
		});
		
		return counters;
	}
	/**
	 * Same pattern as countBucketElementInTreeMap over countBucketElementUsed and its
	 * PROJECT_COUNTER column; a map of this shape is what listBucketElementFilteredAndGrouped
	 * takes as countersMap.
	 */
	@Transactional(readOnly = true)
	public Map<BucketElementId, Integer> countBucketElementInProjectMap(String partitionKey, String projectId, String exclusionId) {
		Map<BucketElementId, Integer> counters = new HashMap<>();

		projectsRepository.countBucketElementUsed(partitionKey, projectId, exclusionId, context -> {
			@SuppressWarnings("unchecked")
			Map<String, Object> counter = (Map<String, Object>) context.getResultObject();
			counters.put(BucketElementId.with(projectId, ResultObjectMapUtils.getString(counter, "BUCKET_HASH"), ResultObjectMapUtils.getString(counter, "BUCKET_ELEMENT_HASH")),
					ResultObjectMapUtils.getInteger(counter, "PROJECT_COUNTER"));
		});

		return counters;
	}

	/**
	 * Plain holder of a group key, bucket hash and client key with bean accessors.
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
			// Leaves out each null field, so a holder with nothing set prints as just the class
			// name and empty brackets.
			return "MimeGroupBucketCounter ["
					+ (groupKey != null ? "groupKey=" + groupKey + ", " : "")
					+ (bucketHash != null ? "bucketHash=" + bucketHash + ", " : "")
					+ (clientKey != null ? "clientKey=" + clientKey : "") + "]";
		}
	}

	/**
	 * Mime groups present in the project, scoped by partition key, project id and exclusion id,
	 * then sorted ascending by priority: priorities 3, 1, 2 come back as 1, 2, 3.
	 */
	@Transactional(readOnly = true)
	public List<MimeGroup> listMimeGroupProject(ProjectMerged projectMerged) {
		List<MimeGroup> mimeGroupList =
				projectsRepository.listMimeGroupProject(projectMerged.getPartitionKey(), projectMerged.getId(), projectMerged.getExclusionId());
		mimeGroupList.sort((a, b) -> a.getPriority() - b.getPriority());
		return mimeGroupList;
	}

	/**
	 * Same as listMimeGroupProject, over listMimeGroupElement; bootProjectFilter uses the project
	 * variant, not this one.
	 */
	@Transactional(readOnly = true)
	public List<MimeGroup> listMimeGroupElement(ProjectMerged projectMerged) {
		List<MimeGroup> mimeGroupList =
				projectsRepository.listMimeGroupElement(projectMerged.getPartitionKey(), projectMerged.getId(), projectMerged.getExclusionId());
		mimeGroupList.sort((a, b) -> a.getPriority() - b.getPriority());
		return mimeGroupList;
	}

	/**
	 * Mime types sorted ascending by the priority of their group, so all types of a
	 * higher-priority group come first.
	 */
	@Transactional(readOnly = true)
	public List<MimeType> listMimeTypeProject(ProjectMerged projectMerged) {
		List<MimeType> mimeTypeList =
				projectsRepository.listMimeTypeProject(projectMerged.getPartitionKey(), projectMerged.getId(), projectMerged.getExclusionId());
		mimeTypeList.sort((a, b) -> a.getGroupPriority() - b.getGroupPriority());
		return mimeTypeList;
	}

	@Transactional(readOnly = true)
	public Bucket selectBucket(String partitionKey, BucketId bucketId) {
		return projectsRepository.selectBucket(partitionKey, bucketId);
	}

	/**
	 * Buckets the project can draw from, sorted with bucketComparator.
	 */
	@Transactional(readOnly = true)
	public List<Bucket> listBucketAvailable(ProjectMerged merged) {
		List<Bucket> list = projectsRepository.listBucketsAvailable(merged.getPartitionKey(), merged.getId(), merged.getExclusionId());
		Collections.sort(list, Comparators.bucketComparator());
		return list;
	}

	/**
	 * Buckets of the project sorted the same way; bootProjectFilter sends this list as "buckets".
	 */
	@Transactional(readOnly = true)
	public List<Bucket> listBucketProject(ProjectMerged merged) {
		List<Bucket> list = projectsRepository.listBucketsProject(merged.getPartitionKey(), merged.getId(), merged.getExclusionId());
		Collections.sort(list, Comparators.bucketComparator());
		return list;
	}

	/**
	 * Mime-group buckets of Bucket.Type.MIME only, for the given analysis, sorted with
	 * mimeGroupBucketComparator.
	 */
	@Transactional(readOnly = true)
	public List<MimeGroupBucket> mimeGroupBucketList(String partitionKey, String projectId, String exclusionId, String analysisId)  {
		List<MimeGroupBucket> list =
				projectsRepository.listMimeGroupBuckets(partitionKey, projectId, Type.MIME, nullIfEmpty(analysisId), exclusionId);
		Collections.sort(list, Comparators.mimeGroupBucketComparator());
		return list;
	}

	/**
	 * Builds one group node per mime group, each carrying in its "buckets" data the distinct
	 * buckets that hold elements of that group. Elements stream in and are sorted into groups as
	 * they arrive; the returned list follows the folder-group comparator's key order.
	 */
	@Transactional(readOnly = true)
	public List<JstreeElementNode> mimeGroupBucketMapList(String partitionKey, String projectId) {
		Map<String, MimeGroup> mimeTypeGroupMap = mimeTypeService.getTypeGroupMap();
		// The TreeMap compares keys with jstreeElementNodeFolderGroupComparator, so a group node
		// built afresh for each row finds the entry of an equal node built earlier and the rows of
		// one group share a single entry.
		SortedMap<JstreeElementNode, Set<Bucket>> bucketMap = new TreeMap<>(Comparators.jstreeElementNodeFolderGroupComparator());

		// Runs once per streamed row and fills bucketMap in place; nothing is returned from it.
		ResultHandler<BucketElement> resultHandler = context -> {
			BucketElement be = context.getResultObject();
			// The group looked up by mime type may be null when the type is absent from the map;
			// decodeMimeGroup receives the element as well and decides the group from both.
			MimeGroup mimeGroup = JstreeElementNodeFactory.decodeMimeGroup(be, mimeTypeGroupMap.get(be.getMimeType()));
			JstreeElementNode mimeGroupNode = JstreeElementNodeFactory.buildGroup(mimeGroup, null);

			Set<Bucket> buckets = bucketMap.get(mimeGroupNode);
			if (buckets == null) {
				// A TreeSet with bucketComparator drops a bucket already present, so each bucket
				// appears once per group however many of its elements arrive.
				buckets = new TreeSet<>(Comparators.bucketComparator());
				bucketMap.put(mimeGroupNode, buckets);
			}
			buckets.add(be.getBucket());
		};
		
		// The id carries only the project id, with bucket hash and element hash left null; the
		// exclusion id comes from the local project cache.
		projectsRepository.listBucketElement(partitionKey, with(projectId, null, null), 
				localProjectCache.getProjectExclusionId(partitionKey, projectId), resultHandler);

		// Bucket sets are attached only after streaming ends, when every row has been seen.
		List<JstreeElementNode> bucketMapList = bucketMap.keySet().stream()
				.map(mg -> {
					mg.addData("buckets", bucketMap.get(mg));
					return mg;
				}).collect(Collectors.toList());

		return bucketMapList;
	}

	/**
	 * Loads the element, then attaches the companies that exclude it through self(), so that
	 * method's read-only transaction setting applies.
	 */
	@Transactional(readOnly = true)
	public BucketElement selectBucketElement(ProjectMerged projectMerged, BucketElementId bei) {
		BucketElement bucketElement = projectsRepository.selectBucketElement(projectMerged.getPartitionKey(), bei);
		self().addBucketElementExclusionToBucketElement(projectMerged, bucketElement);
		return bucketElement;
	}

	@Transactional(readOnly = true)
	public BucketElement selectBucketElementLight(String partitionKey, BucketElementId bei) {
		return projectsRepository.selectBucketElementLight(partitionKey, bei);
	}

	/**
	 * Micro variant: the returned row is completed in memory with the requested id and a dummy
	 * folder bucket built from that id's project and bucket hash; a null result is returned
	 * untouched.
	 */
	@Transactional(readOnly = true)
	public BucketElement selectBucketElementMicro(String partitionKey, BucketElementId beId) {
		BucketElement bucketElement = projectsRepository.selectBucketElementMicro(partitionKey, beId);
		if (bucketElement != null) {
			// setId must come before dummyFolder, which reads the id just set.
			bucketElement.setId(beId);
			bucketElement.setBucket(Bucket.dummyFolder(bucketElement.getId().getProjectId(), bucketElement.getId().getBucketHash()));
		}
		return bucketElement;
	}

	/**
	 * Convenience overload; it builds the id and calls the other overload through self() so that
	 * overload's annotations apply.
	 */
	@Transactional(readOnly = true)
	public BucketElement selectBucketElementMicro(String partitionKey, String projectId, String bucketHash, String hash) {
		return self().selectBucketElementMicro(partitionKey, with(projectId, bucketHash, hash));
	}

	@Transactional(readOnly = true)
	public BucketElement selectBucketElementLight(String partitionKey, String projectId, String bucketHash, String hash) {
		return projectsRepository.selectBucketElementLight(partitionKey, with(projectId, bucketHash, hash));
	}

	/**
	 * Existence check within the merged project's exclusion scope; the trailing false goes to the
	 * repository as is.
	 */
	@Transactional(readOnly = true)
	public boolean existsBucketElement(ProjectMerged merged, String bucketHash, String hash) {
		return projectsRepository.existsBucketElement(merged.getPartitionKey(), with(merged.getId(), bucketHash, hash), merged.getExclusionId(), false);
	}

	/**
	 * Pairs element i with partition key i of accountId, so accountId must have at least as many
	 * entries as elements or get(i) throws IndexOutOfBoundsException. Each element is written by a
	 * separate call of the single-element overload through self().
	 */
	public void updateBucketElementTruviewMarkup(List<String> accountId, List<BucketElementPartitioned> elements) {
		ProjectElementService self = self();
		int imax = elements.size();
		for (int i=0; i<imax; ++i) {
			BucketElementPartitioned element = elements.get(i);
			self.updateBucketElementTruviewMarkup(accountId.get(i), element);
		}
	}

	/**
	 * Writes the element's Truview markup in the given partition; it has no read-only annotation,
	 * so it uses the class default.
	 */
	public void updateBucketElementTruviewMarkup(String partitionKey, BucketElement bucketElement) {
		projectsRepository.updateBucketElementTruviewMarkup(partitionKey, bucketElement);
	}

	/**
	 * Looks the bucket element up through the project element that uses it, identified by project
	 * id and element uuid.
	 */
	@Transactional(readOnly = true)
	public BucketElement selectBucketElementByElementUuid(String partitionKey, String projectId, String elementUuid) {
		ProjectElementId pedi = ProjectElementId.of(projectId, elementUuid);
		return projectsRepository.selectBucketElementByElementUuid(partitionKey, pedi);
	}

	/**
	 * Same lookup in micro form; the returned element's bucket is replaced by a dummy folder built
	 * from the id on the returned row, and null is returned untouched.
	 */
	@Transactional(readOnly = true)
	public BucketElement selectBucketElemenMicroByElementUuid(String partitionKey, String projectId, String elementUuid) {
		ProjectElementId pedi = ProjectElementId.of(projectId, elementUuid);
		BucketElement bucketElement = projectsRepository.selectBucketElementMicroByElementUuid(partitionKey, pedi);
		if (bucketElement != null) {
			bucketElement.setBucket(Bucket.dummyFolder(bucketElement.getId().getProjectId(), bucketElement.getId().getBucketHash()));
		}
		return bucketElement;
	}

	/**
	 * The exclusion id is read from the local project cache on each call instead of being passed
	 * in.
	 */
	@Transactional(readOnly = true)
	public List<BucketElement> listBucketElement(String partitionKey, String projectId) {
		return projectsRepository.listBucketElement(partitionKey, with(projectId), localProjectCache.getProjectExclusionId(partitionKey, projectId));
	}

	/**
	 * Streaming variant: rows go to the caller's handler one by one instead of into a list.
	 */
	@Transactional(readOnly = true)
	public void listBucketElement(String partitionKey, String projectId, ResultHandler<BucketElement> resultHandler) {
		projectsRepository.listBucketElement(partitionKey, with(projectId), localProjectCache.getProjectExclusionId(partitionKey, projectId), resultHandler);
	}

	@Transactional(readOnly = true)
	public List<BucketElementId> listBucketElementIdAll(String partitionKey, String projectId) {
		return projectsRepository.listBucketElementIdAll(partitionKey, projectId, localProjectCache.getProjectExclusionId(partitionKey, projectId));
	}

	/**
	 * BulkStatement.execute splits the ids into chunks and runs one query per chunk; each chunk's
	 * rows are appended to the shared list, and no sort is applied afterwards.
	 */
	@Transactional(readOnly = true)
	public List<BucketElement> listBucketElementByIds(String partitionKey, String projectId, List<BucketElementId> ids) {
		List<BucketElement> elements = new ArrayList<>();
		BulkStatement.execute(ids, chunk  -> {
			elements.addAll(projectsRepository.listBucketElementByIds(partitionKey, projectId, chunk));
		});
		return elements;
	}

	/**
	 * No partition key is passed; the rows come back as BucketElementPartitioned.
	 */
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

	/**
	 * Fixed to the "plantview/truview" mime type with a null exclusion id; with no annotation of
	 * its own it runs under the class default.
	 */
	public List<BucketElement> listBucketElementByMimeTypeForTruviewMarkupService(String partitionKey, String projectId) {
		return projectsRepository.listBucketElementByMimeType(partitionKey, projectId, "plantview/truview", null);
	}

	@Transactional(readOnly = true)
	public List<BucketElement> listBucketElementNotUsed(ProjectMerged projectMerged) {
		// The no-file elements (root, folder, map, placeholder) are not files a node could leave unused.
		return projectsRepository.listBucketElementNotUsed(projectMerged.getPartitionKey(), projectMerged.getId(), projectMerged.getExclusionId())
				.stream().filter(be -> !MimeTypes.of(be).isAlwaysDownloaded()).collect(Collectors.toList());
	}

	/**
	 * Same selection as listBucketElementNotUsed, streamed into a map keyed by element id so
	 * callers can test membership with a lookup; types for which isAlwaysDownloaded is true are
	 * skipped in the same way.
	 */
	@Transactional(readOnly = true)
	public Map<BucketElementId, BucketElement> maptBucketElementNotUsed(ProjectMerged projectMerged) {
		Map<BucketElementId, BucketElement> notInTree = new HashMap<>();
		projectsRepository.listBucketElementNotUsed(projectMerged.getPartitionKey(), projectMerged.getId(), projectMerged.getExclusionId(), context -> {
			BucketElement be = context.getResultObject();
			// Skipped types never enter the map, so they count as used for anyone checking
			// membership.
			if (!MimeTypes.of(be).isAlwaysDownloaded()) {
				notInTree.put(be.getId(), be);
			}
		});
		return notInTree;
	}

	/**
	 * Builds a flat node list for the bucket-element browser: the project root, then in arrival
	 * order each new mime group node, each new bucket node and every element node. Elements found
	 * in the not-used map get used=false and the disabled class; after streaming, those flags roll
	 * up to buckets and then to groups.
	 */
	@Transactional(readOnly = true)
	public List<JstreeElementNode> listJstreeGroupedBucketElements(ProjectMerged projectMerged) {
		// Loaded up front through self() so the per-row check is a map lookup instead of a query.
		Map<BucketElementId, BucketElement> notInTree = self().maptBucketElementNotUsed(projectMerged);
		
		JstreeElementNode rootNode = JstreeElementNodeFactory.buildRootNode(projectMerged);
		List<JstreeElementNode> nodes = new ArrayList<>();
		nodes.add(rootNode);

		Map<String, MimeGroup> mimeTypeGroupMap = mimeTypeService.getTypeGroupMap();
		// mimeGroupChecker and bucketChecker remember the group and bucket nodes already emitted
		// so later rows reuse them; mimeGroupBuckets and bucketElements record the children each
		// parent received, for the roll-up passes below.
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

			// A bucket node is built for each row but only the first one with a given id is added
			// to the list and to its group's children.
			JstreeElementNode bucketNode = JstreeElementNodeFactory.buildBucket(be, mimeGroup);
			if (!bucketChecker.containsKey(bucketNode.getId())) {
				bucketChecker.put(bucketNode.getId(), bucketNode);
				nodes.add(bucketNode);
				mimeGroupBucket.add(bucketNode);
			}

			JstreeElementNode elementNode = JstreeElementNodeFactory.buildBucketElement(be, mimeGroup);
			elementNode.addData("bucketElementId", be.getId());
			// Every element node gets an explicit used flag, false and disabled when it is in the
			// not-used map, true otherwise; the roll-up passes depend on the flag being present.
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

			// Element nodes go into the flat list whether disabled or not.
			nodes.add(elementNode);
		});

		// A bucket is disabled only when every element under it has used=false; one used element
		// keeps it enabled.
		for (String bucketNodeKey : bucketElements.keySet()) {
			List<JstreeElementNode> elements = bucketElements.get(bucketNodeKey);
			boolean allDisabled = elements.stream().allMatch(e -> e.getData("used") != null && (Boolean) e.getData("used") == false);
			if (allDisabled) {
				JstreeElementNode bucketNode = bucketChecker.get(bucketNodeKey);
				bucketNode.addData("used", Boolean.FALSE);
				bucketNode.addClass("jstree-node-disabled");
			}
		}

		// Must run after the bucket pass, because it reads the used=false flags that pass set on
		// bucket nodes. Bucket nodes left enabled carry no used flag, so the null check treats
		// them as used. allMatch on an empty list returns true, so a group whose bucket list
		// stayed empty is also marked unused.
		for (String mimeGroupKey : mimeGroupBuckets.keySet()) {
			List<JstreeElementNode> mimeGroups = mimeGroupBuckets.get(mimeGroupKey);
			boolean allDisabled = mimeGroups.stream().allMatch(e -> e.getData("used") != null && (Boolean) e.getData("used") == false);
			if (allDisabled) {
				JstreeElementNode groupNode = mimeGroupChecker.get(mimeGroupKey);
				groupNode.addData("used", Boolean.FALSE);
				groupNode.addClass("jstree-node-disabled");
			}
		}

		return nodes;
	}


    /**
     * Groups bucket elements into a table with one sorted key per bucket node and a sorted set of
     * element nodes under each. With beids null or empty, every element of the project is read
     * with the cached exclusion id; otherwise only the listed ids are read, in one call without
     * chunking and without an exclusion id.
     */
    public SortedMap<JstreeElementNode, Set<JstreeElementNode>> bucketElementTableMap(String partitionKey, String projectId, List<BaseBucketElement.BucketElementId> beids) {
        SortedMap<JstreeElementNode, Set<JstreeElementNode>> bucketElementTable = new TreeMap<>(Comparators.jstreeElementNodeFolderGroupComparator());
        Map<String, MimeGroup> mimeTypeGroupMap = mimeTypeService.getTypeGroupMap();

        // An id holding only the project id; bucket and element hash stay null.
        BaseBucketElement.BucketElementId bei = new BaseBucketElement.BucketElementId();
        bei.setProjectId(projectId);

        ResultHandler<BucketElement> resultHandler = (context) -> {
            BucketElement be = context.getResultObject();
            MimeGroup mg = JstreeElementNodeFactory.decodeMimeGroup(be, mimeTypeGroupMap.get(be.getMimeType()));

            JstreeElementNode bucketNode = JstreeElementNodeFactory.buildBucket(be, mg);
            // The mime group node is attached as "mimeNode" only when a bucket first enters the
            // table; later rows of that bucket reuse its key and set.
            Set<JstreeElementNode> nodes = bucketElementTable.get(bucketNode);
            if (nodes == null) {
                // jstreeElementNodeComparator fixes the element order and drops any element it
                // finds equal to one already present.
                nodes = new TreeSet<>(Comparators.jstreeElementNodeComparator());
                JstreeElementNode mimeNode = JstreeElementNodeFactory.buildGroup(mg, projectId.toString());
                bucketNode.addData("mimeNode", mimeNode);
                bucketElementTable.put(bucketNode, nodes);
            }

            JstreeElementNode elementNode = JstreeElementNodeFactory.buildBucketElement(be, mg);
            nodes.add(elementNode);
        };

        if (beids == null || beids.isEmpty()) {
            projectsRepository.listBucketElement(partitionKey, bei, localProjectCache.getProjectExclusionId(partitionKey, projectId), resultHandler);
        } else {
            projectsRepository.listBucketElementByIds(partitionKey, projectId, beids, resultHandler);
        }
        return bucketElementTable;
    }

    /**
     * Collects the distinct dates and decimeter-scaled altitudes of the project's elements; offset
     * is passed to the altitude reader. Returns "dates" sorted ascending and "altitudes" as a
     * sorted list of doubles.
     */
    public Map<String, List<?>> listBucketElementCustomProperties(String partitionKey, String projectId, String exclusionId, Double offset) {

        Map<String, List<?>> properties = new HashMap<>();
        List<LocalDate> availableDates = new ArrayList<>();
        Set<String> availableAltitudes = new HashSet<>();

        // The callback fills the collections as rows arrive; sorting waits until streaming has
        // finished.
        projectsRepository.listBucketElement(partitionKey, BaseBucketElement.BucketElementId.with(projectId), exclusionId, contex -> {
            BucketElement bucketElement = contex.getResultObject();
            handleCustomDate(availableDates, beFunc.getDate(bucketElement));
            handleCustomAltitude(availableAltitudes, beFunc.getAltitude(bucketElement, offset));
        });
        Collections.sort(availableDates);
        properties.put("dates", availableDates);
        properties.put("altitudes", convertCustomAltitudes(availableAltitudes));

        return properties;
    }

    /**
     * Elements in micro form with their bucket; the third repository argument is passed as null.
     */
    public List<BucketElement> listBucketElementMicroWithBucket(String partitionKey, String projectId, String exclusionId) {
        return projectsRepository.listBucketElementMicroWithBucket(partitionKey, projectId, null, exclusionId);
    }

    @Transactional(readOnly = true)
    public ProjectElementNode selectRootProjectElementNode(String partitionKey, String projectId) {
        return projectsRepository.selectProjectElementRootNode(partitionKey, projectId);
    }

    /**
     * Builds a single tree node for the element uuid, or returns null when no such node exists.
     * The node gets its hotspots, its exclusions and its downloaded flag, each through self(); the
     * factory receives the literal "none" as its disable value.
     */
    @Transactional
    public JstreeElementNode selectJstreeElement(ProjectMerged projectMerged, String uuid) {
        final ProjectElementService self = self();
        JstreeElementNode jstreeItem = null;
        ProjectElementNode node = projectsRepository.selectProjectElementNode(projectMerged.getPartitionKey(), projectMerged.getId(), uuid);
        if (node != null) {
            Project project = projectMerged.local();
            jstreeItem = JstreeElementNodeFactory.build(node, project.getName(), "none");
            self.addHotspotToNode(projectMerged, jstreeItem);

            self.addBucketElementExclusionToNode(projectMerged, jstreeItem);
            // The downloaded flag comes from a direct storage lookup for this one element rather
            // than from a project-wide set.
            self.addBucketElementDownloadedToNode(projectMerged.getPartitionKey(), projectMerged.getId(), jstreeItem);
        }
        return jstreeItem;
    }

    /**
     * Streams the whole element tree into flat tree nodes, each with children set to null. The
     * root is opened and the direct children of the root lose the "class" entry of their link
     * attributes. Exclusions and downloaded flags are then set from one project-wide map and one
     * set instead of per node.
     */
    public List<JstreeElementNode> listJstreeElements(ProjectMerged projectMerged, String disable) {
        final ProjectElementService self = self();
        BaseProjectElement.ProjectElementId pedi = BaseProjectElement.ProjectElementId.of(projectMerged.getId(), null);
        Project project = projectMerged.local();
        // The root is read before streaming because the handler compares every node with it.
        ProjectElementNode root = self.selectRootProjectElementNode(projectMerged.getPartitionKey(), projectMerged.getId());
        List<JstreeElementNode> tree = new ArrayList<>();
        this.projectsRepository.listProjectElementTree(projectMerged.getPartitionKey(), pedi, null, projectMerged.getExclusionId(), new ResultHandler<ProjectElementNode>() {
            @Override
            public void handleResult(ResultContext<? extends ProjectElementNode> context) {
                ProjectElementNode ped = context.getResultObject();
                // Scans drop their markup XML before the node is built, so it never reaches the
                // tree node.
                if (MimeTypes.isScan(ped.getBucketElement())) {
                    ped.getBucketElement().getTruview().setMarkupXml(null);
                }
                JstreeElementNode jstreeItem = JstreeElementNodeFactory.build(ped, project.getName(), disable);
                jstreeItem.setChildren(null);
                // The root's uuid is compared with the node id to find the root, and with the
                // node's parent to find the root's direct children.
                if (root.getId().getUuid().equals(jstreeItem.getId())) {
                    jstreeItem.setState(NodeStateFactory.builder().opened().build());
                } else if (jstreeItem.getParent().equals(root.getId().getUuid())) {
                    if (jstreeItem.getA_attr() != null) {
                        jstreeItem.getA_attr().remove("class");
                    }
                }
                tree.add(jstreeItem);
            }
        });

        // Both enrichments run after streaming so each is one project-wide query instead of one
        // per node.
        self.addBucketElementExclusionToNodes(projectMerged, tree);
        self.addBucketElementDownloadedToNodes(projectMerged.getPartitionKey(), projectMerged.getId(), tree);
        return tree;
    }

    /**
     * Adds "hotspots" data only for mime types that can hold hotspots and only when at least one
     * exists. The -99 goes to listElementHotspot as the priority, which gives each listed hotspot
     * a clone of the hotspots group carrying that priority.
     */
    public void addHotspotToNode(ProjectMerged projectMerged, JstreeElementNode jstreeItem) {
        if (MimeTypes.hasHotspots(jstreeItem.getBucketElement().getMimeType())) {
            List<ProjectElementHotspot> hotspots = self().listElementHotspot(projectMerged, jstreeItem.getId(), -99);
            if (!hotspots.isEmpty()) {
                jstreeItem.addData("hotspots", hotspots);
            }
        }
    }

    /**
     * Returns the children of parentUuid as tree nodes with heavy bucket fields cleared. When
     * disable contains "located", the root is loaded once and the root's direct children are built
     * with a null disable, so that rule does not reach them. A node whose parent is "#" is marked
     * selected.
     */
    @Transactional(readOnly = true)
    public List<JstreeElementNode> listJstreeNodeElements(ProjectMerged projectMerged, String parentUuid, String disable) {
        final ProjectElementService self = self();
        BaseProjectElement.ProjectElementId pedi = BaseProjectElement.ProjectElementId.of(projectMerged.getId(), parentUuid);
        Project project = projectMerged.local();
        List<JstreeElementNode> nodes = new ArrayList<>();

        ProjectElementNode rootNode = disable != null && disable.contains("located") ? self.selectRootProjectElementNode(projectMerged.getPartitionKey(), projectMerged.getId()) : null;
        this.projectsRepository.listProjectElementNode(projectMerged.getPartitionKey(), pedi, null, projectMerged.getExclusionId(), (context) -> {
            ProjectElementNode pen = context.getResultObject();
            // Clears size, thumbnail, tiles and cubic data, plus markup fields of scans, before
            // the node is built.
            cleanBucketElement(pen);
            JstreeElementNode jstreeItem = JstreeElementNodeFactory.build(pen, project.getName(),
                    (rootNode != null && pen.getParentUuid().equals(rootNode.getId().getUuid())) ? null : disable
            );
            // The children flag follows isLayer, so only layer nodes are shown as expandable.
            jstreeItem.setChildren(MimeTypes.isLayer(pen.getBucketElement()));

            // "#" as parent marks a top-level node; that node is preselected.
            if ("#".equals(jstreeItem.getParent())) {
                jstreeItem.setState(NodeStateFactory.builder().selected().build());
            }
            nodes.add(jstreeItem);
        });

        self.addBucketElementExclusionToNodes(projectMerged, nodes);
        self.addBucketElementDownloadedToNodes(projectMerged.getPartitionKey(), projectMerged.getId(), nodes);
        return nodes;
    }

    /**
     * Root node plus the first level of layer nodes. The root is the first node of
     * listNodeElements for an id without uuid, after sorting; an empty result throws
     * IndexOutOfBoundsException. It is opened and typed "unselectable", and the level list is
     * built with onlyLevel=true.
     */
    @Transactional(readOnly = true)
    public List<JstreeElementNode> selectRootJstreeElementNode(ProjectMerged projectMerged, String disable) {
        final ProjectElementService self = self();
        BaseProjectElement.ProjectElementId pedi = new BaseProjectElement.ProjectElementId();
        pedi.setProjectId(projectMerged.getId());
        Project project = projectMerged.local();

        ProjectElementNode rootData = self.listNodeElements(projectMerged, pedi).get(0);
        JstreeElementNode rootNode = JstreeElementNodeFactory.buildBasic(rootData, project.getName());
        rootNode.setState(NodeStateFactory.builder().opened().build());
        rootNode.setType("unselectable");

        List<JstreeElementNode> level1Nodes = self.listJstreeTypedNodeElements(projectMerged, rootData.getId().getUuid(), true, disable);

        // The root goes in at index 0 before the flags are applied, so it also receives exclusions
        // and a downloaded flag.
        level1Nodes.add(0, rootNode);
        self.addBucketElementExclusionToNodes(projectMerged, level1Nodes);
        self.addBucketElementDownloadedToNodes(projectMerged.getPartitionKey(), projectMerged.getId(), level1Nodes);
        return level1Nodes;
    }

    /**
     * Returns null when the element does not exist; otherwise a node built from an element that
     * already has exclusions and its downloaded flag.
     */
    public JstreeElementNode selectJstreeElementNode(ProjectMerged projectMerged, String elementUuid) {
        ProjectElementNode pen = self().selectProjectElementNode(projectMerged, elementUuid);
        if (pen != null) {
            return JstreeElementNodeFactory.build(pen, null);
        }
        return null;
    }

    /**
     * Lists the children of parentUuid as tree nodes. With onlyLevel true, a disable value of
     * "children-located" or "children-unlocated" disables non-root nodes depending on whether
     * unlocated nodes exist under them, and non-layer nodes are dropped, so only layers are
     * returned. Other disable values change nothing here, and no exclusions or downloaded flags
     * are added.
     */
    @Transactional(readOnly = true)
    public List<JstreeElementNode> listJstreeTypedNodeElements(ProjectMerged projectMerged, String parentUuid, boolean onlyLevel, String disable) {
        BaseProjectElement.ProjectElementId pedi = new BaseProjectElement.ProjectElementId();
        pedi.setProjectId(projectMerged.getId());
        pedi.setUuid(parentUuid);
        Project project = projectMerged.local();
        List<JstreeElementNode> nodes = new ArrayList<>();

        this.projectsRepository.listProjectElementNode(projectMerged.getPartitionKey(), pedi, onlyLevel, projectMerged.getExclusionId(), (context) -> {
            ProjectElementNode pen = context.getResultObject();
            JstreeElementNode jstreeItem = JstreeElementNodeFactory.build(pen, project.getName(), disable);
            jstreeItem.setChildren(MimeTypes.isLayer(pen.getBucketElement()));

            // Each node that reaches the switch costs one existsUnlocatedNodes query. For
            // "children-located", a node with no unlocated nodes is disabled; for
            // "children-unlocated", a node with any is disabled.
            if (onlyLevel && disable != null && MimeTypes.of(pen.getBucketElement()).nonRoot()) {
                switch (disable) {
                    case "children-located": {
                        if (!projectsRepository.existsUnlocatedNodes(projectMerged.getPartitionKey(), pen.getId(), projectMerged.getExclusionId())) {
                            jstreeItem.addClass("jstree-node-disabled");
                        }
                        break;
                    }
                    case "children-unlocated": {
                        if (projectsRepository.existsUnlocatedNodes(projectMerged.getPartitionKey(), pen.getId(), projectMerged.getExclusionId())) {
                            jstreeItem.addClass("jstree-node-disabled");
                        }
                        break;
                    }
                }
            }
            // Drops non-layers after the disable check has run; with onlyLevel false every node is
            // kept.
            if (onlyLevel && MimeTypes.nonLayer(pen.getBucketElement().getMimeType())) {
                return;
            }
            nodes.add(jstreeItem);
        });

        return nodes;
    }

    /**
     * Whole tree streamed with the repository's level flag set to true. Non-root nodes get the
     * same disable rules as listJstreeTypedNodeElements, but no node is dropped, children are set
     * to null and no exclusions or downloaded flags are added.
     */
    public List<JstreeElementNode> listJstreeLevelElements(ProjectMerged projectMerged, String disable) {
        BaseProjectElement.ProjectElementId pedi = BaseProjectElement.ProjectElementId.of(projectMerged.getId(), null);
        List<JstreeElementNode> tree = new ArrayList<>();
        this.projectsRepository.listProjectElementTree(projectMerged.getPartitionKey(), pedi, true, projectMerged.getExclusionId(), new ResultHandler<ProjectElementNode>() {
            @Override
            public void handleResult(ResultContext<? extends ProjectElementNode> context) {
                ProjectElementNode pen = context.getResultObject();
                JstreeElementNode jstreeItem = JstreeElementNodeFactory.build(pen, projectMerged.local().getName(), disable);
                jstreeItem.setChildren(null);

                if (disable != null && MimeTypes.of(pen.getBucketElement()).nonRoot()) {
                    switch (disable) {
                        case "children-located": {
                            if (!projectsRepository.existsUnlocatedNodes(projectMerged.getPartitionKey(), pen.getId(), projectMerged.getExclusionId())) {
                                jstreeItem.addClass("jstree-node-disabled");
                            }
                            break;
                        }
                        case "children-unlocated": {
                            if (projectsRepository.existsUnlocatedNodes(projectMerged.getPartitionKey(), pen.getId(), projectMerged.getExclusionId())) {
                                jstreeItem.addClass("jstree-node-disabled");
                            }
                            break;
                        }
                    }
                }
                tree.add(jstreeItem);
            }
        });
        return tree;
    }

    /**
     * Root node, with its parent forced to "#" and opened, followed by the direct children of
     * parentUuid built with buildBasic. A child's "hasChildren" holds the node's own children
     * value for layers and false for every other type.
     */
    @Transactional(readOnly = true)
    public List<JstreeElementNode> listJstreeStaticNodeElements(ProjectMerged projectMerged, String parentUuid, String disable) {
        final ProjectElementService self = self();
        List<JstreeElementNode> nodes = new ArrayList<>();
        BaseProjectElement.ProjectElementId pedi = new BaseProjectElement.ProjectElementId();
        pedi.setProjectId(projectMerged.getId());
        pedi.setUuid(parentUuid);
        Project project = projectMerged.local();

        ProjectElementNode rootElement = projectsRepository.selectProjectElementNode(projectMerged.getPartitionKey(), projectMerged.getId(), parentUuid);
        JstreeElementNode rootNode = JstreeElementNodeFactory.buildBasic(rootElement, project.getName());
        // Forcing "#" makes this node the top of the returned tree whatever its real parent is.
        rootNode.setParent("#");
        rootNode.setState(NodeStateFactory.builder().opened().build());

        nodes.add(rootNode);

        this.projectsRepository.listProjectElementNode(projectMerged.getPartitionKey(), pedi, null, projectMerged.getExclusionId(), (context) -> {
            ProjectElementNode pen = context.getResultObject();
            cleanBucketElement(pen);
            JstreeElementNode jstreeItem = JstreeElementNodeFactory.buildBasic(pen, project.getName(), disable);
            // Non-layers report false even if the stored node says otherwise.
            jstreeItem.addData("hasChildren", MimeTypes.isLayer(pen.getBucketElement().getMimeType()) ? pen.getChildren() : Boolean.FALSE);
            nodes.add(jstreeItem);
        });

        self.addBucketElementExclusionToNodes(projectMerged, nodes);
        self.addBucketElementDownloadedToNodes(projectMerged.getPartitionKey(), projectMerged.getId(), nodes);
        return nodes;
    }

    /**
     * Root node, opened and selected, plus its children grouped under one node per mime group. A
     * group node is created on the first child of that group and hangs under the root uuid; each
     * child's parent is rewritten to the group key.
     */
    @Transactional(readOnly = true)
    public List<JstreeElementNode> listJstreeGroupedNodeElements(ProjectMerged projectMerged, String parentUuid) {

        BaseProjectElement.ProjectElementId pedi = BaseProjectElement.ProjectElementId.of(projectMerged.getId(), parentUuid);
        Project project = projectMerged.local();

        // get(0) throws IndexOutOfBoundsException when parentUuid matches no node.
        ProjectElementNode rootElement = projectsRepository.listProjectElementNodeByIds(projectMerged.getPartitionKey(), projectMerged.getId(), Collections.singletonList(parentUuid)).get(0);
        JstreeElementNode rootNode = JstreeElementNodeFactory.buildBasic(rootElement, project.getName());
        rootNode.setParent("#");
        rootNode.setState(NodeStateFactory.builder().opened().selected().build());

        List<JstreeElementNode> nodes = new ArrayList<>();
        nodes.add(rootNode);
        List<String> groupKeys = new ArrayList<>();

        this.projectsRepository.listProjectElementNode(projectMerged.getPartitionKey(), pedi, null, projectMerged.getExclusionId(), (context) -> {
            ProjectElementNode pen = context.getResultObject();
            MimeGroup mimeGroup = pen.getMimeGroup();
            // groupKeys is a list, so each check scans it linearly; a group node is added once per
            // key.
            if (!groupKeys.contains(mimeGroup.getKey())) {
                groupKeys.add(mimeGroup.getKey());
                JstreeElementNode jstreeGroupItem = JstreeElementNodeFactory.buildGroup(pen, rootElement.getId().getUuid());
                nodes.add(jstreeGroupItem);
            }
            JstreeElementNode jstreeItem = JstreeElementNodeFactory.buildBasic(pen, project.getName());
            // Children point at the group key, which must match the id the group node was built
            // with for the tree to nest them.
            jstreeItem.setParent(mimeGroup.getKey());
            nodes.add(jstreeItem);
        });

        return nodes;
    }

    /**
     * Convenience overload that builds the id from the merged project's id and parentUuid.
     */
    @Transactional(readOnly = true)
    public List<ProjectElementNode> listNodeElements(ProjectMerged projectMerged, String parentUuid) {
        return self().listNodeElements(projectMerged,
                BaseProjectElement.ProjectElementId.of(projectMerged.getId(), parentUuid)
        );
    }

    /**
     * Children sorted with nodeComparator, then given exclusions and downloaded flags from one
     * project-wide map and set.
     */
    @Transactional(readOnly = true)
    public List<ProjectElementNode> listNodeElements(ProjectMerged projectMerged, BaseProjectElement.ProjectElementId projectElementId) {
        ProjectElementService self = self();
        List<ProjectElementNode> nodes = projectsRepository.listProjectElementNode(projectMerged.getPartitionKey(), projectElementId, null, projectMerged.getExclusionId());
        Collections.sort(nodes, Comparators.nodeComparator);
        self.addBucketElementExclusionToElementNodes(projectMerged, nodes);
        self.addBucketElementDownloadedToElementNodes(projectMerged.getPartitionKey(), projectMerged.getId(), nodes);
        return nodes;
    }

    /**
     * Filters the children of parentUuid in two stages. The repository query takes the tag and
     * exclusion options, buckets, name and project exclusion id; the handler then rejects nodes by
     * date and altitude range, AND-mode tags, AND-mode plain exclusions, missing date or altitude,
     * and in online mode by storage. Survivors get exclusions and a downloaded flag and are sorted
     * with nodeComparator.
     */
    public List<ProjectElementNode> listNodeElementsFiltered(ProjectMerged projectMerged, Double offset, String parentUuid, List<String> tags, boolean tagsAndOp, ProjectsRepository.ExclusionTarget exclusionTarget, String exclusionView, List<String> exclusions, boolean exclusionsAndOp, List<MimeGroupBucket> buckets, String name, LocalDate dateFrom, LocalDate dateTo, Double altitudeFrom, Double altitudeTo, Boolean used, Boolean withNoDate, Boolean withNoAltitude, boolean storageShowAll) {
        final ProjectElementService self = self();
        FilterAndOpUtils.FilterOptionTag filterTag = new FilterAndOpUtils.FilterOptionTag(tags, tagsAndOp);
        FilterAndOpUtils.FilterOptionExclusion filterExclusion = new FilterAndOpUtils.FilterOptionExclusion(exclusions, exclusionsAndOp);
        ItemCustomFilter customFilter = new ItemCustomFilter(dateFrom, dateTo, altitudeFrom, altitudeTo, offset);
        // Exclusion map and downloaded set are loaded once before streaming so each row costs only
        // lookups.
        Map<BaseBucketElement.BucketElementId, List<ProjectCompany>> exclusionsMap = self.mapBucketElementExclusion(projectMerged);
        Set<BaseBucketElement.BucketElementId> downloadedSet = self.bucketElementDownloadedSet(projectMerged.getPartitionKey(), projectMerged.getId());

        List<ProjectElementNode> nodes = new ArrayList<>();
        ResultHandler<ProjectElementNode> resultHandler = (context) -> {
            ProjectElementNode pen = context.getResultObject();
            BucketElement be = pen.getBucketElement();

            // skip by custom properties
            if (customFilter.notActive(be)) {
                return;
            }
            // skip by tags
            if (filterTag.andOpSkip(be.getTags())) {
                return;
            }
            // attach exclusions
            pen.getBucketElement().setExclusions(exclusionsMap.get(pen.getBucketElement().getId()));

            // Exclusions are attached before this check because the AND-mode test reads them from
            // the element; other exclusion targets skip the in-memory test.
            if (ProjectsRepository.ExclusionTarget.PLAIN.equals(exclusionTarget)) {
                // skip by exclusions
                if (filterExclusion.andOpSkip(pen.getBucketElement().getExclusions())) {
                    return;
                }
            }
            // skip by with date filters
            if (withNoDate != null && withNoDate) {
                if (beFunc.hasDate(be)) {
                    return;
                }
            }
            // skip by with altitude filters
            if (withNoAltitude != null && withNoAltitude) {
                if (beFunc.hasAltitude(be, offset)) {
                    return;
                }
            }

            // skip by not downloaded in online mode
            if (modeInfoService.isOnlineMode()) {
                // In online mode, unless storageShowAll is set, nodes whose element is not in the
                // downloaded set are dropped; offline every node passes this step.
                if (!storageShowAll) {
                    if (!downloadedSet.contains(be.getId())) {
                        return;
                    }
                }
            }
            // The flag comes from the same set; types for which isAlwaysDownloaded is true count
            // as downloaded anyway.
            setBucketElementDownloadedToElementNode(pen, downloadedSet.contains(be.getId()));

            nodes.add(pen);
        };

        // Each filter's hasNoOptions flag goes to the query beside its option ids.
        projectsRepository.listProjectElementNodeFiltered(projectMerged.getPartitionKey(), projectMerged.getId(), parentUuid,
                filterTag.hasNoOptions(), filterTag.getOptionIds(),
                exclusionTarget, exclusionView,
                filterExclusion.hasNoOptions(), filterExclusion.getOptionIds(),
                buckets, name,
                projectMerged.getExclusionId(),
                resultHandler);
        // Sorted after streaming because the handler appends in arrival order.
        Collections.sort(nodes, Comparators.nodeComparator);
        return nodes;
    }




  /**
   * Splits the children of an element into zoomify scenes and other viewable nodes, keeping only
   * nodes whose location is a valid plane. Every node gets exclusions and the downloaded flag
   * before the checks, including nodes later skipped. Returns "scenes" as ZoomifyConfig objects
   * and "others" as nodes.
   */
  @Transactional(readOnly = true)
  public Map<String, Object> mapZoomifyScenes(
          ProjectMerged projectMerged,
          BaseProjectElement.ProjectElementId projectElementId
  ) {

    ProjectElementService self = self();

    List<ZoomifyConfig> scenes = new ArrayList<>();
    List<ProjectElementNode> others = new ArrayList<>();

    Map<BaseBucketElement.BucketElementId, List<ProjectCompany>> exclusionMap = self.mapBucketElementExclusion(projectMerged);
    // The downloaded set is built for the project id carried by projectElementId, not read from
    // projectMerged.
    Set<BaseBucketElement.BucketElementId> downloadedSet = self.bucketElementDownloadedSet(projectMerged.getPartitionKey(), projectElementId.getProjectId());

    projectsRepository.listProjectElementNode(projectMerged.getPartitionKey(), projectElementId, null, projectMerged.getExclusionId(), resultContext -> {

      final ProjectElementNode node = resultContext.getResultObject();

      // A missing map entry gives null, which clears the node's exclusions.
      setBucketElementExclusionToElementNode(node, exclusionMap.get(node.getBucketElement().getId()));
      setBucketElementDownloadedToElementNode(node, downloadedSet.contains(node.getBucketElement().getId()));

      if (Objects.nonNull(node.getLocation()) && node.getLocation().isValidPlane()) {


        // A zoomify-capable node whose configuration resolves to null lands in neither list.
        if (MimeTypes.hasZoomify(node.getBucketElement())) {
          final ZoomifyConfig zoomify = zoomifyService.resolveElementNodeConfiguration(projectMerged, node);
          if (zoomify != null) {
            scenes.add(zoomify);
          }
        } else if (MimeTypes.hasBubble(node.getBucketElement())) {
          // RECAP bubbles are kept only when their truview has a symlink; other bubble types are
          // kept as they are.
          if (MimeTypes.RECAP.is(node.getBucketElement())) {
            if (!node.getBucketElement().getTruview().hasSymlink()) {
              return;
            }
          }
          others.add(node);
        }
      }
    });
    final Map<String, Object> zoomifyScenes = new HashMap<>();
    zoomifyScenes.put("scenes", scenes);
    zoomifyScenes.put("others", others);
    return zoomifyScenes;
  }

  /**
   * Per-mime-group statistics for the children of parentUuid, skipping the ROOT group; each row is
   * wrapped with the icon and group name that MimeTypes.Groups gives for its key.
   */
  @Transactional(readOnly = true)
  public List<MimeGroupNodeStats> nodeStatistics(ProjectMerged projectMerged, String parentUuid) {
    List<MimeGroupNodeStats> stats = new ArrayList<>();
    ResultHandler<MimeGroupNode> handler = resultContext -> {
      final MimeGroupNode n = resultContext.getResultObject();
      if (n.getGroupKey().equals(MimeTypes.Groups.ROOT.key())) {
        return;
      }
      final MimeTypes.Groups groupType = MimeTypes.Groups.of(n.getGroupKey());
      final MimeGroupNodeStats ns = new MimeGroupNodeStats(n, groupType.icon(), groupType.groupName());
      stats.add(ns);
    };
    projectsRepository.listMimeGroupNodeStatistics(projectMerged.getPartitionKey(), projectMerged.getId(), parentUuid, projectMerged.getExclusionId(), handler);
    return stats;
  }

  ////////// Element Operation //

  public List<ProjectElementNode> createNodes(
          String partitionKey,
          String projectId,
          String parentUuid,
          List<BaseBucketElement> bucketElements,
          boolean placeholderGeneration
  ) {

    // Creates one project element per given bucket element under parentUuid and returns the new
    // nodes re-read and sorted with nodeComparator, not in input order. Each node gets a fresh
    // uuid from ProjectElementUuidFactory. With placeholderGeneration the rows are staged in a
    // temporary table and merged; otherwise they go in by chunked bulk insert.
    List<String> uuids = new ArrayList<>(bucketElements.size());
    List<ProjectElement> nodes = new ArrayList<>(bucketElements.size());

    for (BaseBucketElement bbe : bucketElements) { // can be placeholders

      final BaseProjectElement.ProjectElementId projectElementId = ProjectElementUuidFactory.projectElementId(projectId);
      // uuids keeps the new ids so the inserted rows can be read back.
      uuids.add(projectElementId.getUuid());

      final ProjectElement projectElement = new ProjectElement();
      projectElement.setId(projectElementId);
      projectElement.setName(bbe.getName());
      projectElement.setBucketHash(bbe.getId().getBucketHash());
      projectElement.setBucketElementHash(bbe.getId().getHash());
      projectElement.setParentUuid(parentUuid);
      // Layers start with an axis degree of 0; every other type starts with null.
      projectElement.setAxisDegree(MimeTypes.isLayer(bbe.getMimeType()) ? 0 : null);

      nodes.add(projectElement);
    }

    if (placeholderGeneration) {
      try {
        // The temporary table must exist before the chunked inserts and the merge.
        projectsRepository.placeholderDeclareTempTable();
        BulkStatement.execute(nodes, chunk -> projectsRepository.placeholderInsertTempTable(partitionKey, chunk));
        projectsRepository.placeholderMergeProjectElementTemp();
      } finally {
        // Dropped in finally so it goes away even when an insert or the merge fails.
        projectsRepository.placeholderDropTempTable();
      }
    } else {
      BulkStatement.execute(nodes, chunk -> projectsRepository.bulkInsertProjectElement(partitionKey, chunk));
    }

    // Read back by the generated uuids, so the result includes stored defaults and joined data.
    final List<ProjectElementNode> added = projectsRepository.listProjectElementNodeByIds(partitionKey, projectId, uuids);
    Collections.sort(added, Comparators.nodeComparator);

    return added;
  }

  /**
   * Deletes the given nodes together with the uuids the repository's recursive listing adds,
   * scoped by the cached exclusion id. The affected nodes are read and sorted before the delete
   * and that list is returned, so callers see what was removed.
   */
  public List<ProjectElementNode> deleteNodes(String partitionKey, String projectId, List<String> uuids) {

    final List<String> uuidsToDelete = projectsRepository.listRecursiveProjectElementId(partitionKey, projectId, uuids, localProjectCache.getProjectExclusionId(partitionKey, projectId));
    // Must be read before the delete; afterwards the rows are gone.
    final List<ProjectElementNode> deleted = projectsRepository.listProjectElementNodeByIds(partitionKey, projectId, uuidsToDelete);
    Collections.sort(deleted, Comparators.nodeComparator);

    // The whole expanded list goes to the bulk delete in one call, without BulkStatement chunking.
    projectsRepository.bulkDeleteProjectElement(partitionKey, projectId, uuidsToDelete);
    return deleted;
  }

  /**
   * Bare node with no exclusions and no downloaded flag, unlike selectProjectElementNode.
   */
  public ProjectElementNode selectProjectElementNodeEssential(
          ProjectMerged projectMerged,
          String elementUuid
  ) {
    return projectsRepository.selectProjectElementNode(projectMerged.getPartitionKey(), projectMerged.getId(), elementUuid);
  }

  /**
   * Node enriched with its exclusions and its downloaded flag, each by a single-element lookup
   * through self().
   */
  public ProjectElementNode selectProjectElementNode(
          ProjectMerged projectMerged,
          String elementUuid
  ) {

    ProjectElementService self = self();

    ProjectElementNode node = projectsRepository.selectProjectElementNode(projectMerged.getPartitionKey(), projectMerged.getId(), elementUuid);
    self.addBucketElementExclusionToElementNode(projectMerged, node);
    self.addBucketElementDownloadedToElementNode(projectMerged.getPartitionKey(), projectMerged.getId(), node);
    return node;
  }

  /**
   * Reads the parent of elementUuid and enriches it the same way as selectProjectElementNode.
   */
  public ProjectElementNode selectProjectElementParentNode(
          ProjectMerged projectMerged,
          String elementUuid
  ) {

    ProjectElementService self = self();

    ProjectElementNode node = projectsRepository.selectProjectElementParentNode(projectMerged.getPartitionKey(), projectMerged.getId(), elementUuid);
    self.addBucketElementExclusionToElementNode(projectMerged, node);
    self.addBucketElementDownloadedToElementNode(projectMerged.getPartitionKey(), projectMerged.getId(), node);
    return node;
  }


  /**
   * Light list plus exclusions and downloaded flags; order is whatever the repository returns.
   */
  public List<ProjectElementNode> listProjectElementNodeByIds(ProjectMerged projectMerged, List<String> elementUuids) {

    ProjectElementService self = self();

    List<ProjectElementNode> nodes = listProjectElementNodeByIdsLight(projectMerged, elementUuids);
    self.addBucketElementExclusionToElementNodes(projectMerged, nodes);
    self.addBucketElementDownloadedToElementNodes(projectMerged.getPartitionKey(), projectMerged.getId(), nodes);

    return nodes;
  }

  public List<ProjectElementNode> listProjectElementNodeByIdsLight(ProjectMerged projectMerged, List<String> elementUuids) {

    List<ProjectElementNode> nodes = projectsRepository.listProjectElementNodeByIds(projectMerged.getPartitionKey(), projectMerged.getId(), elementUuids);
    return nodes;
  }

  /**
   * All nodes that use the given bucket element, enriched with exclusions and downloaded flags.
   */
  public List<ProjectElementNode> listProjectElementNodeByBucketElementId(
          ProjectMerged projectMerged,
          BaseBucketElement.BucketElementId beid
  ) {

    ProjectElementService self = self();

    final List<ProjectElementNode> nodes = projectsRepository.listProjectElementNodeByBucketElementId(projectMerged.getPartitionKey(), beid);
    self.addBucketElementExclusionToElementNodes(projectMerged, nodes);
    self.addBucketElementDownloadedToElementNodes(projectMerged.getPartitionKey(), projectMerged.getId(), nodes);
    return nodes;
  }

  /**
   * Nodes linked to the hotspot, streamed and enriched; a uuid in elementUUidToExclude is skipped,
   * and a null set skips nothing.
   */
  public List<ProjectElementNode> listProjectElementNodeByHotspotId(
          ProjectMerged projectMerged,
          ProjectHotspot.ProjectHotspotId hotspotId,
          Set<String> elementUUidToExclude
  ) {

    ProjectElementService self = self();

    List<ProjectElementNode> elements = new ArrayList<>();
    projectsRepository.listProjectElementNodeByHotspotId(projectMerged.getPartitionKey(), projectMerged.getId(), hotspotId.getHotspotId(), projectMerged.getExclusionId(), result -> {

      final ProjectElementNode e = result.getResultObject();

      if (Objects.nonNull(elementUUidToExclude) && elementUUidToExclude.contains(e.getId().getUuid())) {
        return;
      }

      elements.add(e);
    });

    self.addBucketElementExclusionToElementNodes(projectMerged, elements);
    self.addBucketElementDownloadedToElementNodes(projectMerged.getPartitionKey(), projectMerged.getId(), elements);

    return elements;
  }

  /**
   * Tells whether a node's bucket element may be replaced. It is allowed when both elements are
   * layers or both are not, or when the node has no children; only a switch between layer and
   * non-layer on a node that has children is refused. Example: a layer node with children and a
   * photo as the new element gives false.
   */
  public Boolean canExchangeNode(String partitionKey, String projectId, ProjectElement ped) {

    final ProjectElementNode previous = projectsRepository.selectProjectElementNode(partitionKey, projectId, ped.getId().getUuid());
    final BucketElement bePrev = previous.getBucketElement();
    // The new element is read from storage by id rather than taken from ped, so its stored mime
    // type decides.
    final BucketElement beNext = projectsRepository.selectBucketElement(partitionKey, ped.getBucketElement().getId());

    if (MimeTypes.isLayer(beNext) == MimeTypes.isLayer(bePrev)) {
      return Boolean.TRUE;
    }

    if (!previous.getChildren()) {
      return Boolean.TRUE;
    }

    return Boolean.FALSE;
  }

  /**
   * Replaces the node's bucket element and returns the node before and after under "previous" and
   * "current"; the new name is the new bucket element's name.
   */
  public Map<String, ProjectElementNode> exchangeNode(ProjectMerged projectMerged, ProjectElement ped) {

    ProjectElementService self = self();

    final String partitionKey = projectMerged.getPartitionKey();
    final String projectId = projectMerged.getId();

    // Read first, so previous reflects the stored state before the exchange.
    final ProjectElementNode previous = projectsRepository.selectProjectElementNode(partitionKey, projectId, ped.getId().getUuid());

    // Only name, id and bucket element are set, so nothing else from ped reaches the exchange
    // statement.
    final ProjectElement tobeUpdate = new ProjectElement();
    tobeUpdate.setName(ped.getBucketElement().getName());
    tobeUpdate.setId(ped.getId());
    tobeUpdate.setBucketElement(ped.getBucketElement());

    // Read again after the exchange so current holds the stored values.
    projectsRepository.exchangeProjectElement(partitionKey, tobeUpdate);
    final ProjectElementNode current = projectsRepository.selectProjectElementNode(partitionKey, projectId, ped.getId().getUuid());

    // se l'elemento e' una foto deve mantenere il flag location, altrimenti lo rimuovo
    if (Bucket.Type.MIME.equals(current.getBucketElement().getBucket().getType()) && MimeTypes.nonImage(current.getBucketElement().getMimeType())) {
      // The cleared marker fields are written to storage and mirrored on current so the returned
      // node matches what was stored.
      tobeUpdate.setMarkerArrow(false);
      tobeUpdate.setMarkerDegree(null);
      projectsRepository.updateProjectElementMarkerDegree(partitionKey, tobeUpdate);
      current.setMarkerArrow(false);
      current.setMarkerDegree(null);
    }

    // Downloaded flag and exclusions are added only to current; previous is returned bare.
    self.addBucketElementDownloadedToElementNode(partitionKey, projectId, current);
    self.addBucketElementExclusionToElementNode(projectMerged, current);

    // Double-brace initialisation creates an anonymous HashMap subclass holding the two nodes.
    return new HashMap() {
      {
        put("previous", previous);
        put("current", current);
      }
    };
  }

  /**
   * Body of a placeholder swap: the elements to write and the placeholder uuids to delete
   * afterwards.
   */
  public static class SwapPlaceholderRequest {

    private List<BaseProjectElement> elements;
    private List<String> placeholderUuids;

    public List<BaseProjectElement> getElements() {
      return elements;
    }

    public void setElements(List<BaseProjectElement> elements) {
      this.elements = elements;
    }

    public List<String> getPlaceholderUuids() {
      return placeholderUuids;
    }

    public void setPlaceholderUuids(List<String> placeholderUuids) {
      this.placeholderUuids = placeholderUuids;
    }

  }

  /**
   * Swaps placeholders for real elements: the elements are staged in a temporary table and merged,
   * the placeholders are deleted, and the element nodes are read back and sorted. Any failure is
   * rethrown as RuntimeException, which Spring's default rule rolls back even when the cause was a
   * checked exception.
   */
  public List<ProjectElementNode> swapPlaceholders(String partitionKey, String projectId, SwapPlaceholderRequest swapRequest) {

    try {
      projectsRepository.placeholderSwapDeclareTempTable();
      projectsRepository.placeholderSwapInsertTempTable(partitionKey, swapRequest.elements);
      projectsRepository.placeholderSwapProjectElementTemp();
      // Runs after the merge inside the same try, so a failed merge leaves the placeholders where
      // they were.
      self().removePlaceholders(partitionKey, projectId, swapRequest.placeholderUuids);
    } catch (Throwable t) {
      throw new RuntimeException(t);
    } finally {
      // Dropped in finally on success and failure alike.
      projectsRepository.placeholderSwapDropTempTable();
    }

    // Read back by the elements' own uuids; the deleted placeholders are not part of the result.
    List<String> uuids = swapRequest.elements.stream().map(p -> p.getId().getUuid()).collect(Collectors.toList());
    final List<ProjectElementNode> located = projectsRepository.listProjectElementNodeByIds(partitionKey, projectId, uuids);
    Collections.sort(located, Comparators.nodeComparator);
    return located;
  }

  public void removePlaceholders(String partitionKey, String projectId, List<String> uuids) {
    BulkStatement.execute(uuids, chunk -> projectsRepository.bulkDeleteProjectElement(partitionKey, projectId, chunk));
  }

  /**
   * Body of a scan swap. retain and retainAux both default to false, so a request that sets
   * neither removes the source nodes and replaces auxiliary data.
   */
  public static class SwapScansRequest {

    private List<ProjectsRepository.SwapScans> swaps;
    private boolean retain;
    private boolean retainAux;

    public List<ProjectsRepository.SwapScans> getSwaps() {
      return swaps;
    }

    public void setSwaps(List<ProjectsRepository.SwapScans> swaps) {
      this.swaps = swaps;
    }

    public boolean isRetain() {
      return retain;
    }

    public void setRetain(boolean retain) {
      this.retain = retain;
    }

    public boolean isRetainAux() {
      return retainAux;
    }

    public void setRetainAux(boolean retainAux) {
      this.retainAux = retainAux;
    }

    /**
     * Negation of retain, read by swapScans to choose between deleting the source nodes and
     * merging back.
     */
    public boolean isRemove() {
      return !isRetain();
    }

    /**
     * Negation of retainAux, read by swapScans to decide whether custom values, tags and
     * exclusions are replaced.
     */
    public boolean isReplaceAux() {
      return !isRetainAux();
    }
  }

  /**
   * Merges each swap's source node onto its target through a temporary table. The optional steps
   * run only after that merge, and the table is dropped in finally; failures become
   * RuntimeException so the transaction rolls back. Returns the target nodes sorted with
   * nodeComparator.
   */
  public List<ProjectElementNode> swapScans(String partitionKey, String projectId, SwapScansRequest swapRequest) {
    try {
      projectsRepository.swapScansDeclareTempTable();
      projectsRepository.swapScansInsertTempTable(partitionKey, projectId, swapRequest.swaps);
      projectsRepository.swapScansMergeFromTo();

      // Custom values are updated, then tags and exclusions are truncated and re-inserted; the
      // truncates must come before the inserts or the fresh rows would be wiped.
      if (swapRequest.isReplaceAux()) {
        projectsRepository.swapScansUpdateCustom();
        projectsRepository.swapScansTruncateTags();
        projectsRepository.swapScansTruncateExclusions();
        projectsRepository.swapScansInsertTags();
        projectsRepository.swapScansInsertExclusions();
      }

      // Remove mode deletes the source nodes in chunks; retain mode instead merges data back from
      // target to source.
      if (swapRequest.isRemove()) {
        List<String> fromUuids = swapRequest.swaps.stream().map(ProjectsRepository.SwapScans::getFromUuid).collect(Collectors.toList());
        BulkStatement.execute(fromUuids, chunk -> {
          projectsRepository.bulkDeleteProjectElement(partitionKey, projectId, chunk);
        });
      } else {
        projectsRepository.swapScansMergeToFrom();
      }
    } catch (Throwable t) {
      throw new RuntimeException(t);
    } finally {
      projectsRepository.swapScansDropTempTable();
    }

    // The targets are read after the temporary table is gone, so only stored rows are returned.
    List<String> toUuids = swapRequest.swaps.stream().map(ProjectsRepository.SwapScans::getToUuid).collect(Collectors.toList());
    final List<ProjectElementNode> located = projectsRepository.listProjectElementNodeByIds(partitionKey, projectId, toUuids);
    Collections.sort(located, Comparators.nodeComparator);
    return located;
  }

  /**
   * Excludes BucketElement updates
   */
  public ProjectElementNode moveNode(ProjectMerged projectMerged, ProjectElement ped) {

    // Writes only when the stored parent differs from ped's parent; otherwise the stored node is
    // returned unchanged. Either way the result gets exclusions and the downloaded flag.
    ProjectElementService self = self();

    final String partitionKey = projectMerged.getPartitionKey();
    final String projectId = projectMerged.getId();

    final ProjectElementNode old = projectsRepository.selectProjectElementNode(partitionKey, projectId, ped.getId().getUuid());

    if (Objects.nonNull(old) && !old.getParentUuid().equals(ped.getParentUuid())) {
      projectsRepository.moveProjectElement(partitionKey, ped);
      final ProjectElementNode current = projectsRepository.selectProjectElementNode(partitionKey, projectId, ped.getId().getUuid());
      self.addBucketElementExclusionToElementNode(projectMerged, current);
      self.addBucketElementDownloadedToElementNode(partitionKey, projectId, current);
      return current;
    }

    self.addBucketElementExclusionToElementNode(projectMerged, old);
    self.addBucketElementDownloadedToElementNode(partitionKey, projectId, old);
    return old;
  }

  /**
   * Re-parents many nodes with one staged temporary table and a single move statement; failures
   * become RuntimeException so the transaction rolls back, and the table is dropped in finally.
   * The moved nodes come back enriched, in repository order and unsorted.
   */
  @Transactional
  public List<ProjectElementNode> moveNodes(ProjectMerged projectMerged, List<BaseProjectElement> projectElements) {

    ProjectElementService self = self();

    String partitionKey = projectMerged.getPartitionKey();
    String projectId = projectMerged.getId();

    try {
      projectsRepository.moveProjectElementsDeclareTemp();
      projectsRepository.moveProjectElementsInsertTemp(partitionKey, projectElements);
      projectsRepository.moveProjectElements();
    } catch (Throwable t) {
      throw new RuntimeException(t);
    } finally {
      projectsRepository.moveProjectElementsDropTemp();
    }

    // Read back by the uuids of the submitted elements.
    List<String> uuids = projectElements.stream().map(p -> p.getId().getUuid()).collect(Collectors.toList());
    List<ProjectElementNode> moved = projectsRepository.listProjectElementNodeByIds(partitionKey, projectId, uuids);

    self.addBucketElementExclusionToElementNodes(projectMerged, moved);
    self.addBucketElementDownloadedToElementNodes(partitionKey, projectId, moved);

    return moved;
  }

  /**
   * Stores ped's location after setting its original marker degree from the bucket element's EXIF
   * GPS direction, then returns the node re-read and enriched.
   */
  public ProjectElementNode updateNodeLocation(ProjectMerged projectMerged, ProjectElement ped) {

    ProjectElementService self = self();

    String partitionKey = projectMerged.getPartitionKey();
    String projectId = projectMerged.getId();

    BucketElement be = projectsRepository.selectBucketElementByElementUuid(partitionKey, ped.getId());
    // gpsDirection yields null when the element has no EXIF direction, so the original degree is
    // cleared in that case.
    ped.setMarkerDegreeOrig(gpsDirection(be));

    projectsRepository.updateProjectElementLocation(partitionKey, ped);
    final ProjectElementNode current = projectsRepository.selectProjectElementNode(partitionKey, projectId, ped.getId().getUuid());

    self.addBucketElementExclusionToElementNode(projectMerged, current);
    self.addBucketElementDownloadedToElementNode(partitionKey, projectId, current);

    return current;
  }

  /**
   * Writes the axis degree, then returns the node re-read with exclusions and downloaded flag.
   */
  public ProjectElementNode updateNodeAxisDegree(ProjectMerged projectMerged, ProjectElement ped) {

    ProjectElementService self = self();

    String partitionKey = projectMerged.getPartitionKey();
    String projectId = projectMerged.getId();

    projectsRepository.updateProjectElementAxisDegree(partitionKey, ped);
    final ProjectElementNode current = projectsRepository.selectProjectElementNode(partitionKey, projectId, ped.getId().getUuid());

    self.addBucketElementExclusionToElementNode(projectMerged, current);
    self.addBucketElementDownloadedToElementNode(partitionKey, projectId, current);

    return current;
  }

  /**
   * Writes the axis point from ped, then returns the node re-read with exclusions and downloaded
   * flag.
   */
  public ProjectElementNode updateNodeCoordSystem(ProjectMerged projectMerged, ProjectElement ped) {

    ProjectElementService self = self();

    String partitionKey = projectMerged.getPartitionKey();
    String projectId = projectMerged.getId();

    projectsRepository.updateProjectElementAxisPoint(partitionKey, ped);
    final ProjectElementNode current = projectsRepository.selectProjectElementNode(partitionKey, projectId, ped.getId().getUuid());

    self.addBucketElementExclusionToElementNode(projectMerged, current);
    self.addBucketElementDownloadedToElementNode(partitionKey, projectId, current);

    return current;
  }

  /**
   * Unlocates the nodes in chunks and returns them re-read, sorted and enriched.
   */
  public List<ProjectElementNode> unlocateProjectElementData(ProjectMerged projectMerged, List<String> uuids) {

    String partitionKey = projectMerged.getPartitionKey();
    String projectId = projectMerged.getId();

    BulkStatement.execute(uuids, chunk -> projectsRepository.unlocateProjectElements(partitionKey, projectId, chunk));
    return listUpdatedNodes(projectMerged, uuids);
  }

  /**
   * Sets the location of each element, with its original marker degree taken from the EXIF GPS
   * direction as in updateNodeLocation.
   */
  public List<ProjectElementNode> locateProjectElementData(ProjectMerged projectMerged, List<BaseProjectElement> projectElements) {

    // Each element costs one bucket-element read and one location update, in input order; the
    // result is read back in one query at the end.
    String partitionKey = projectMerged.getPartitionKey();

    List<String> uuids = new ArrayList<>(projectElements.size());
    for (BaseProjectElement bpe : projectElements) {
      // The id is rebuilt on the merged project's id, whatever project id bpe carries.
      ProjectElement ped = toLocatedElement(projectMerged, bpe);
      BucketElement be = projectsRepository.selectBucketElementByElementUuid(partitionKey, ped.getId());
      ped.setMarkerDegreeOrig(gpsDirection(be));
      projectsRepository.updateProjectElementLocation(partitionKey, ped);
      uuids.add(ped.getId().getUuid());
    }
    return listUpdatedNodes(projectMerged, uuids);
  }

  /**
   * Drops the location set by hand: each element goes back to the EXIF GPS location of its bucket
   * element, or to no location when the element has none.
   */
  public List<ProjectElementNode> resetCustomLocationProjectElementData(ProjectMerged projectMerged, List<BaseProjectElement> projectElements) {

    // For each element the EXIF GPS location of its bucket element replaces the stored one; the
    // result is read back once at the end.
    String partitionKey = projectMerged.getPartitionKey();

    List<String> uuids = new ArrayList<>(projectElements.size());
    for (BaseProjectElement bpe : projectElements) {
      ProjectElement ped = toLocatedElement(projectMerged, bpe);
      BucketElement be = projectsRepository.selectBucketElementByElementUuid(partitionKey, ped.getId());
      // Each step of the Optional chain yields null when the element, its EXIF or its GPS block is
      // missing, so location ends up null rather than throwing.
      Exif.Gps gps = Optional.ofNullable(be).map(BucketElement::getExif).map(Exif::getGps).orElse(null);
      Location location = Optional.ofNullable(gps).map(Exif.Gps::getLocation).orElse(null);
      ProjectElementNode current = projectsRepository.selectProjectElementNode(partitionKey, ped.getId().getProjectId(), ped.getId().getUuid());
      ped.setLocation(location);
      // Coords are taken from the stored node, not from bpe, so a reset leaves the coordinates as
      // they were; a missing node gives null coords.
      ped.setCoords(Optional.ofNullable(current).map(ProjectElementNode::getCoords).orElse(null));
      ped.setMarkerDegreeOrig(gpsDirection(be));
      // No GPS location means the element is unlocated; otherwise the EXIF location is written
      // together with the original marker degree.
      if (location == null) {
        projectsRepository.unlocateProjectElements(partitionKey, ped.getId().getProjectId(), Collections.singletonList(ped.getId().getUuid()));
      }
      else {
        projectsRepository.updateProjectElementLocation(partitionKey, ped);
      }
      uuids.add(ped.getId().getUuid());
    }
    return listUpdatedNodes(projectMerged, uuids);
  }

  /**
   * Copies only uuid, location and coords from bpe; the project part of the id comes from
   * projectMerged.
   */
  private ProjectElement toLocatedElement(ProjectMerged projectMerged, BaseProjectElement bpe) {
    ProjectElement ped = new ProjectElement();
    ped.setId(BaseProjectElement.ProjectElementId.of(projectMerged.getId(), bpe.getId().getUuid()));
    ped.setLocation(bpe.getLocation());
    ped.setCoords(bpe.getCoords());
    return ped;
  }

  /**
   * GPS direction truncated toward zero by intValue, so 271.8 becomes 271; null when the element,
   * EXIF, GPS block or direction is missing.
   */
  private Integer gpsDirection(BucketElement be) {
    return Optional.ofNullable(be).map(BucketElement::getExif).map(Exif::getGps).map(Exif.Gps::getDirection)
            .map(d -> d.intValue()).orElse(null);
  }

  /**
   * Shared tail of the bulk location methods: read back by uuids, sort with nodeComparator, then
   * add exclusions and downloaded flags.
   */
  private List<ProjectElementNode> listUpdatedNodes(ProjectMerged projectMerged, List<String> uuids) {

    ProjectElementService self = self();

    List<ProjectElementNode> updated = projectsRepository.listProjectElementNodeByIds(projectMerged.getPartitionKey(), projectMerged.getId(), uuids);
    Collections.sort(updated, Comparators.nodeComparator);
    self.addBucketElementExclusionToElementNodes(projectMerged, updated);
    self.addBucketElementDownloadedToElementNodes(projectMerged.getPartitionKey(), projectMerged.getId(), updated);
    return updated;
  }

  /**
   * Updates one marker field, then returns the node through selectProjectElementNode, called on
   * this instance and so inside the caller's transaction.
   */
  public ProjectElementNode updateNodeMarkerArrow(ProjectMerged projectMerged, ProjectElement ped) {
    projectsRepository.updateProjectElementMarkerArrow(projectMerged.getPartitionKey(), ped);
    return selectProjectElementNode(projectMerged, ped.getId().getUuid());
  }

  /**
   * Same pattern for the marker degree.
   */
  public ProjectElementNode updateNodeMarkerDegree(ProjectMerged projectMerged, ProjectElement ped) {
    projectsRepository.updateProjectElementMarkerDegree(projectMerged.getPartitionKey(), ped);
    return selectProjectElementNode(projectMerged, ped.getId().getUuid());
  }

  /**
   * Same pattern for the north offset degree.
   */
  public ProjectElementNode updateNodeNorthOffsetDegree(ProjectMerged projectMerged, ProjectElement ped) {
    projectsRepository.updateProjectElementNorthOffsetDegree(projectMerged.getPartitionKey(), ped);
    return selectProjectElementNode(projectMerged, ped.getId().getUuid());
  }

  ////////// 3D references (shown, position, linked position) //

  public void insertProjectElement3DShown(String partitionKey, ProjectElement3DId id) {
    // Inserts only when the repository reports no such row, so repeated calls leave a single row.
    if (!projectsRepository.existsProjectElement3DShown(partitionKey, id)) {
      projectsRepository.insertProjectElement3DShown(partitionKey, id);
    }
  }

  public void deleteProjectElement3DShown(String partitionKey, ProjectElement3DId id) {
    projectsRepository.deleteProjectElement3DShown(partitionKey, id);
  }

  /**
   * Returns the references now shown in the point of view, keyed by its uuid.
   */
  public Map<String, List<String>> bulkInsertProjectElement3DShown(String partitionKey, String projectId, String povUuid, List<String> refUuids) {
    // Existing refs are loaded into a set first. Set.add returns false for a ref already shown or
    // repeated in refUuids, so each ref is inserted at most once: existing {b} and refUuids [a, b,
    // a] insert only a.
    Set<String> shown = new HashSet<>(projectsRepository.listProjectElement3DShownRefUuids(partitionKey, projectId, povUuid));
    for (String refUuid : refUuids) {
      if (shown.add(refUuid)) {
        projectsRepository.insertProjectElement3DShown(partitionKey, projectElement3DId(projectId, povUuid, refUuid));
      }
    }
    // Returns the point of view's refs read back from storage after the inserts.
    return mapProjectElement3DShownByPov(partitionKey, projectId, povUuid);
  }

  /**
   * Deletes the refs in chunks and returns what remains shown in the point of view.
   */
  public Map<String, List<String>> bulkDeleteProjectElement3DShown(String partitionKey, String projectId, String povUuid, List<String> refUuids) {
    BulkStatement.execute(refUuids, chunk -> projectsRepository.bulkDeleteProjectElement3DShown(partitionKey, projectId, povUuid, chunk));
    return mapProjectElement3DShownByPov(partitionKey, projectId, povUuid);
  }

  /**
   * Removes every reference shown in the point of view and returns how many were removed.
   */
  public long bulkDeleteLayerProjectElement3DShown(String partitionKey, String projectId, String povUuid) {
    return projectsRepository.deleteLayerProjectElement3DShown(partitionKey, projectId, povUuid);
  }

  /**
   * Shown refs of every point of view under parentUuid, keyed by pov uuid; a pov with nothing
   * shown has no key.
   */
  public Map<String, List<String>> mapProjectElement3DShownByParent(String partitionKey, String projectId, String parentUuid) {
    return groupProjectElement3DShown(projectsRepository.listProjectElement3DShown(partitionKey, projectId, null, parentUuid));
  }

  private Map<String, List<String>> mapProjectElement3DShownByPov(String partitionKey, String projectId, String povUuid) {
    Map<String, List<String>> shown = groupProjectElement3DShown(projectsRepository.listProjectElement3DShown(partitionKey, projectId, povUuid, null));
    // Guarantees the pov key is present, with an empty list when nothing is shown, so callers can
    // read it without a null check.
    shown.putIfAbsent(povUuid, new ArrayList<>());
    return shown;
  }

  /**
   * Groups ids into pov uuid → ref uuids, keeping the repository's order within each list.
   */
  private Map<String, List<String>> groupProjectElement3DShown(List<ProjectElement3DId> ids) {
    return ids.stream().collect(Collectors.groupingBy(ProjectElement3DId::getPovElementUuid, HashMap::new,
            Collectors.mapping(ProjectElement3DId::getRefElementUuid, Collectors.toList())));
  }

  /**
   * Builds the composite id for one pov-ref pair within the project.
   */
  private ProjectElement3DId projectElement3DId(String projectId, String povUuid, String refUuid) {
    ProjectElement3DId id = new ProjectElement3DId();
    id.setProjectId(projectId);
    id.setPovElementUuid(povUuid);
    id.setRefElementUuid(refUuid);
    return id;
  }

  /**
   * Upserts a plain position.
   */
  public void updateProjectElement3DPosition(String partitionKey, ProjectElement3DPosition position) {
    mergeProjectElement3DPosition(partitionKey, position, false);
  }

  /**
   * Upserts a linked position; the same path as the plain one with the linked flag set.
   */
  public void updateProjectElement3DLinkedPosition(String partitionKey, ProjectElement3DPosition position) {
    mergeProjectElement3DPosition(partitionKey, position, true);
  }

  /**
   * Update first and insert only when the update touched zero rows, so an existing pov-ref pair is
   * overwritten and a new one is created. linked selects linked or plain positions in every
   * statement.
   */
  private void mergeProjectElement3DPosition(String partitionKey, ProjectElement3DPosition position, boolean linked) {
    if (projectsRepository.updateProjectElement3DPosition(partitionKey, position, linked) == 0) {
      projectsRepository.insertProjectElement3DPosition(partitionKey, position, linked);
    }
  }

  /**
   * Deletes one plain position.
   */
  public void deleteProjectElement3DPosition(String partitionKey, ProjectElement3DId id) {
    projectsRepository.deleteProjectElement3DPosition(partitionKey, id, false);
  }

  /**
   * Deletes one linked position.
   */
  public void deleteProjectElement3DLinkedPosition(String partitionKey, ProjectElement3DId id) {
    projectsRepository.deleteProjectElement3DPosition(partitionKey, id, true);
  }

  /**
   * Returns the positions left in the point of view: pov uuid, then ref uuid to position.
   */
  public Map<String, Map<String, Position>> bulkDeleteProjectElement3DPosition(String partitionKey, String projectId, String povUuid, List<String> refUuids) {
    return bulkDeleteProjectElement3DPosition(partitionKey, projectId, povUuid, refUuids, false);
  }

  /**
   * Linked counterpart of bulkDeleteProjectElement3DPosition, returning the linked positions left.
   */
  public Map<String, Map<String, Position>> bulkDeleteProjectElement3DLinkedPosition(String partitionKey, String projectId, String povUuid, List<String> refUuids) {
    return bulkDeleteProjectElement3DPosition(partitionKey, projectId, povUuid, refUuids, true);
  }

  /**
   * Deletes the refs in chunks, then returns the positions still stored for the pov, with an empty
   * map under povUuid when none are left.
   */
  private Map<String, Map<String, Position>> bulkDeleteProjectElement3DPosition(String partitionKey, String projectId, String povUuid, List<String> refUuids, boolean linked) {
    BulkStatement.execute(refUuids, chunk -> projectsRepository.bulkDeleteProjectElement3DPosition(partitionKey, projectId, povUuid, chunk, linked));
    Map<String, Map<String, Position>> positions = groupProjectElement3DPosition(
            projectsRepository.listProjectElement3DPosition(partitionKey, projectId, povUuid, null, linked));
    positions.putIfAbsent(povUuid, new HashMap<>());
    return positions;
  }

  /**
   * Removes every plain position of the point of view and returns the repository's count.
   */
  public long bulkDeleteLayerProjectElement3DPosition(String partitionKey, String projectId, String povUuid) {
    return projectsRepository.deleteLayerProjectElement3DPosition(partitionKey, projectId, povUuid, false);
  }

  /**
   * Removes every linked position of the point of view and returns the repository's count.
   */
  public long bulkDeleteLayerProjectElement3DLinkedPosition(String partitionKey, String projectId, String povUuid) {
    return projectsRepository.deleteLayerProjectElement3DPosition(partitionKey, projectId, povUuid, true);
  }

  /**
   * Plain positions of every point of view under parentUuid, grouped by pov.
   */
  public Map<String, Map<String, Position>> mapProjectElement3DPositionByParent(String partitionKey, String projectId, String parentUuid) {
    return groupProjectElement3DPosition(projectsRepository.listProjectElement3DPosition(partitionKey, projectId, null, parentUuid, false));
  }

  /**
   * Linked positions of every point of view under parentUuid, grouped by pov.
   */
  public Map<String, Map<String, Position>> mapProjectElement3DLinkedPositionByParent(String partitionKey, String projectId, String parentUuid) {
    return groupProjectElement3DPosition(projectsRepository.listProjectElement3DPosition(partitionKey, projectId, null, parentUuid, true));
  }

  /**
   * Builds pov uuid → (ref uuid → position); a second row with the same pov and ref overwrites the
   * first.
   */
  private Map<String, Map<String, Position>> groupProjectElement3DPosition(List<ProjectElement3DPosition> positions) {
    Map<String, Map<String, Position>> map = new HashMap<>();
    for (ProjectElement3DPosition p : positions) {
      map.computeIfAbsent(p.getId().getPovElementUuid(), k -> new HashMap<>()).put(p.getId().getRefElementUuid(), p.getPosition());
    }
    return map;
  }

  /**
   * Builds a LayerLocatorService from the layer node and its zoomify options, or returns an empty
   * Optional when no node matches elementUuid.
   */
  public Optional<LayerLocatorService> selectLayerLocatorService(
          ProjectMerged merged,
          String elementUuid
  ) {

    final ProjectElementNode layer = projectsRepository.selectProjectElementNode(merged.getPartitionKey(), merged.getId(), elementUuid);
    if (layer != null) {
      final ZoomifyOptions zoomifyConfig = zoomifyService
              .resolveElementNodeConfiguration(merged, layer)
              .getOptions();

      final LayerLocatorService locatorService = new LayerLocatorService(layer, zoomifyConfig);
      return Optional.of(locatorService);
    }
    return Optional.empty();
  }




	/**
	 * Returns null when the hotspot does not exist or is excluded for the project's exclusion id.
	 */
	@Transactional(readOnly = true)
	public ProjectHotspot selectHotspot(ProjectMerged projectMerged, ProjectHotspot.ProjectHotspotId id) {
		// Reads the basic hotspot; tags, links and coords are added only when it exists. Links are
		// read with the project's exclusion id. Sorting runs once all three lists are in place,
		// and the downloaded flags on links come last because they need the links.
		ProjectElementService self = self();
		String partitionKey = projectMerged.getPartitionKey();
		ProjectHotspot hotspot = self.selectBasicHotspot(projectMerged, id);
		if (hotspot != null) {
			self.addProjectHotspotTagToProjectHotspot(partitionKey, hotspot);
			self.addProjectHotspotLinkToProjectHotspot(partitionKey, projectMerged.getExclusionId(), hotspot);
			self.addProjectHotspotCoordsToProjectHotspot(partitionKey, hotspot);
			sortBaseProjectHotspotLinkAndTags(hotspot);
			self.addBucketElementDownloadedToHotspotLink(partitionKey, id.getProjectId(), hotspot);
		}
		return hotspot;
	}

	/**
	 * Builds the id from the merged project's id and goes through self() so the annotated
	 * overload's settings apply.
	 */
	public ProjectHotspot selectHotspot(ProjectMerged projectMerged, String hotspotId) {
		return self().selectHotspot(projectMerged, ProjectHotspot.ProjectHotspotId.with(projectMerged.getId(), hotspotId));
	}

	/**
	 * The hotspot row only, without tags, links or coords.
	 */
	public ProjectHotspot selectBasicHotspot(ProjectMerged projectMerged, ProjectHotspot.ProjectHotspotId id) {
		return projectsRepository.selectProjectHotspot(projectMerged.getPartitionKey(), id, projectMerged.getExclusionId());
	}

	/**
	 * Same enrichment as selectHotspot for a whole project, with one project-wide query each for
	 * tags, links and coords instead of one per hotspot.
	 */
	@Transactional(readOnly = true)
	public List<ProjectHotspot> listHotspot(ProjectMerged projectMerged) {
		ProjectElementService self = self();
		String partitionKey = projectMerged.getPartitionKey();
		String projectId = projectMerged.getId();
		List<ProjectHotspot> hotspots = projectsRepository.listProjectHotspot(partitionKey, projectId, projectMerged.getExclusionId());
		self.addProjectHotspotTagToProjectHotspots(partitionKey, projectId, hotspots);
		self.addProjectHotspotLinkToProjectHotspots(partitionKey, projectId, projectMerged.getExclusionId(), hotspots);
		self.addProjectHotspotCoordsToProjectHotspots(partitionKey, projectId, hotspots);
		// Sorting follows the enrichment so links, tags and coords are sorted too.
		sortBaseHotspots(hotspots);
		self.addBucketElementDownloadedToHotspotLink(partitionKey, projectId, hotspots);
		return hotspots;
	}

	/**
	 * Plain hotspots keyed by title; titles are unique within a project.
	 */
	public Map<String, ProjectHotspot> mapHotspotByTitle(ProjectMerged projectMerged) {
		// On a duplicate title the first hotspot is kept instead of Collectors.toMap throwing.
		return projectsRepository.listProjectHotspot(projectMerged.getPartitionKey(), projectMerged.getId(), projectMerged.getExclusionId())
				.stream().collect(Collectors.toMap(ProjectHotspot::getTitle, Function.identity(), (a, b) -> a));
	}

	/**
	 * Hotspot ids are read in chunks. The rows are scoped with the exclusion id held in the local
	 * project cache, while links use the exclusionId argument, which callers may pass as null.
	 */
	@Transactional(readOnly = true)
	public List<ProjectHotspot> listHotspotByIds(String partitionKey, String projectId, String exclusionId, List<String> hotspotIds) {
		ProjectElementService self = self();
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
	 * Validates and stores a new hotspot, then returns it re-read and enriched through the cached
	 * project.
	 */
	@Transactional
	public ProjectHotspot createHotspot(String partitionKey, ProjectHotspot hotspot) {
		// A null title, or one that is blank after trimming, goes to the "required" message in the
		// else branch.
		if (hotspot.getTitle() != null && hotspot.getTitle().trim().length() != 0) {
			// Length is checked after trimming: 255 characters pass, 256 fail with the max-length
			// message.
			if (hotspot.getTitle().trim().length() > 255) {
				throw new ProjectException(
						messages.getMessage("vld.project.hotspot.title.maxlength", new Object[] { 255 }));
			}
			ProjectHotspot existing = projectsRepository.selectProjectHotspotByTitle(partitionKey,
					hotspot.getId().getProjectId(), hotspot.getTitle(),
					localProjectCache.getProjectExclusionId(partitionKey, hotspot.getId().getProjectId()));
			// A title already in use fails; the message changes when the hotspot that holds it is
			// excluded, so the user can tell why it is not visible.
			if (existing != null) {
				String errorMessage = "vld.project.hotspot.title.duplicate";
				if (existsHotspotExclusion(partitionKey, existing.getId().getProjectId(),
						existing.getId().getHotspotId())) {
					errorMessage = "vld.project.hotspot.title.duplicate_exclusion";
				}
				throw new ProjectException(messages.getMessage(errorMessage, new Object[] { hotspot.getTitle() }));
			}
			Date now = TimeUtils.now();
			// The hotspot id is generated here, so an id sent by the caller is overwritten.
			hotspot.getId().setHotspotId(UUIDFactory.significantBits());
			hotspot.setTitle(hotspot.getTitle().trim());
			// Creation and update share one timestamp and are both typed MANUAL.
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
	 * Marks the change MANUAL with the current time, strips the application's context path from
	 * links in the notes, stores the hotspot and returns it re-read.
	 */
	@Transactional
	public ProjectHotspot updateHotspot(String partitionKey, ProjectHotspot hotspot) {
		hotspot.setUpdateType(BaseProjectHotspot.UpdateType.MANUAL);
		hotspot.setUpdateDate(TimeUtils.now());

		//  remove context from href link
		String contextUrl = ServletUriComponentsBuilder.fromCurrentContextPath().build().toString();
		// fromCurrentContextPath reads the current servlet request, so this method needs a request
		// bound to the thread; called outside one it throws IllegalStateException.
		hotspot.setNotes(FormatUtils.removeContextFromURL(contextUrl, hotspot.getNotes()));

		projectsRepository.updateProjectHotspot(partitionKey, hotspot);
		return self().selectHotspot(localProjectCache.getProject(partitionKey, hotspot.getId().getProjectId()),
				hotspot.getId());
	}

	/**
	 * Refuses a title already used in the project with the same duplicate messages as
	 * createHotspot, thrown as ProjectRenameException; the title is not trimmed or length-checked
	 * here.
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
		// Stored as a MANUAL change with the current time, then re-read through the cached
		// project.
		projectsRepository.renameProjectHotspot(partitionKey, hotspot);
		return self.selectHotspot(localProjectCache.getProject(partitionKey, hotspot.getId().getProjectId()),
				hotspot.getId());
	}

	/**
	 * Reads the enriched hotspot before deleting so it can be returned; the delete runs even when
	 * the read found nothing.
	 */
	public ProjectHotspot deleteHotspot(String partitionKey, ProjectHotspot.ProjectHotspotId id) {
		ProjectHotspot deletedHotspot = self()
				.selectHotspot(localProjectCache.getProject(partitionKey, id.getProjectId()), id);
		projectsRepository.deleteProjectHotspot(partitionKey, id);
		return deletedHotspot;
	}

	/**
	 * Reads the hotspots first, then deletes their ids in chunks, and returns what was read.
	 */
	public List<ProjectHotspot> deleteHotspots(String partitionKey, String projectId, String exclusionId, List<String> hotspotIds) {
		List<ProjectHotspot> deletedHotspots = self().listHotspotByIds(partitionKey, projectId, exclusionId, hotspotIds);
		BulkStatement.execute(hotspotIds, c -> projectsRepository.bulkDeleteProjectHotspot(partitionKey, projectId, c));
		return deletedHotspots;
	}

	/**
	 * Adds a hotspot to an element and returns it re-read. A PVZ or VPZ scan that has no symlink,
	 * or any PVZ or VPZ scan when the project's scanLink setting is on, with a valid locator on
	 * its spatial layer, stores the hotspot as project-level coordinates after a distance check.
	 * Every other case inserts a plain element hotspot row.
	 */
	public ProjectElementHotspot createElementHotspot(ProjectMerged projectMerged, BaseProjectElement.ProjectElementId elementId,
			BaseProjectElementHotspot elementHotspot) {
		ProjectElementService self = self();
		ProjectElementNode element = selectProjectElementNode(projectMerged, elementId.getUuid());
	
		if ((MimeTypes.PVZ.is(element.getBucketElement()) || MimeTypes.VPZ.is(element.getBucketElement()))
				&& (beFunc.noSymlink(element.getBucketElement())
						|| settingsService.selectSettings(projectMerged).isScanLink())) {
			SpatialLayer spatialLayer = self.resolveSpatialLayer(projectMerged, element);
			// An invalid locator drops through to the plain element hotspot path below.
			if (spatialLayer.locator().isValid()) {
				self.checkForSpatialHotspotDistanceOverflow(projectMerged, element.getBucketElement().getTruview(),
						elementHotspot);
				// Coordinates are rounded to 6 decimals; the coords id starts null and is assigned
				// in createHotspotCoords.
				ProjectHotspotCoords hotspotCoords = new ProjectHotspotCoords(projectMerged.getId(),
						elementHotspot.getHotspotId(), null, elementHotspot.getCoords().round(6));
				self.createHotspotCoords(projectMerged.getPartitionKey(), hotspotCoords);
				// The new coords id doubles as the element hotspot id, which selectElementHotspot
				// resolves through its spatial fallback.
				return self.selectElementHotspot(projectMerged,
						BaseProjectElementHotspot.ProjectElementHotspotId.with(hotspotCoords.getProjectId(), elementId.getUuid(),
								hotspotCoords.getCoordsId()),
						Optional.of(elementHotspot.getHotspotId()));
			}
		}
		// The id is rebuilt from elementId with a new element hotspot id, so ids sent by the
		// caller are ignored.
		elementHotspot.getId().setProjectId(elementId.getProjectId());
		elementHotspot.getId().setElementUuid(elementId.getUuid());
		elementHotspot.getId().setElementHotspotId(UUIDFactory.significantBits());
		elementHotspot.getCoords().round(6);
		projectsRepository.insertProjectElementHotspot(projectMerged.getPartitionKey(), elementHotspot);
		return self.selectElementHotspot(projectMerged, elementHotspot.getId(), Optional.of(elementHotspot.getHotspotId()));
	}

	/**
	 * Moves an existing element hotspot: a spatial one updates its coordinates row, with the
	 * element hotspot id as coords id, after the distance check; a plain one updates its location.
	 * Nothing is written when the hotspot is not found. The result is read again after the write.
	 */
	public BaseProjectElementHotspot locateElementHotspot(ProjectMerged projectMerged,
			BaseProjectElementHotspot elementHotspot) {
		ProjectElementService self = self();
		BaseProjectElementHotspot oldElementHotspot = self.selectBaseElementHotspot(projectMerged, elementHotspot.getId(),
				Optional.of(elementHotspot.getHotspotId()));
		if (oldElementHotspot != null) {
			if (isSpatial(oldElementHotspot)) {
				ProjectElementNode element = self.selectProjectElementNode(projectMerged, elementHotspot.getId().getElementUuid());
				self.checkForSpatialHotspotDistanceOverflow(projectMerged, element.getBucketElement().getTruview(),
						elementHotspot);
				ProjectHotspotCoords hotspotCoords = new ProjectHotspotCoords(projectMerged.getId(),
						elementHotspot.getHotspotId(), elementHotspot.getId().getElementHotspotId(),
						elementHotspot.getCoords().round(6));
				// The coordinates row is addressed by the hotspot id and the element hotspot id
				// used as coords id.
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
		// Temporary table flow: declare, insert every row, run the relocate statement, drop in
		// finally; failures become RuntimeException so the transaction rolls back.
		try {
			projectsRepository.relocateProjectElementHotspotDeclareTemp();
			projectsRepository.relocateProjectElementHotspotInsertTemp(partitionKey, baseElementHotspots);
			projectsRepository.relocateProjectElementHotspot();
		} catch (Throwable t) {
			throw new RuntimeException(t);
		} finally {
			projectsRepository.relocateProjectElementHotspotDropTemp();
		}
		// Re-read by element hotspot ids, limited to elementUuid and the exclusion id.
		List<String> uuids = baseElementHotspots.stream().map(p -> p.getId().getElementHotspotId())
				.collect(Collectors.toList());
		List<ProjectElementHotspot> relocated = projectsRepository
				.listProjectElementHotspotByElementHotspotIds(partitionKey, projectId, elementUuid, uuids, exclusionId);
		return relocated;
	}

	/**
	 * Deletes a spatial hotspot through its coordinates row and a plain one through its element
	 * hotspot row; nothing happens when it is not found. Returns the argument as passed.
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
	
	/**
	 * Skips the bulk statement when the list is empty.
	 */
	public void bulkDeleteElementHotspots(String partitionKey, String projectId, List<BaseProjectElementHotspot.ProjectElementHotspotId> elementHotspotIds) {
		if(elementHotspotIds.size() > 0 )
			BulkStatement.execute(elementHotspotIds, e -> projectsRepository.bulkDeleteProjectElementHotspots(partitionKey, projectId, e));
	}

	/**
	 * Reads the matching element hotspots first and deletes only when any were found; the read
	 * result is returned.
	 */
	@Transactional
	public List<BaseProjectElementHotspot> deleteElementHotspotByElementUuidAndHotspotIds(ProjectMerged projectMerged,
			String elementUuid, List<String> hotspotIds) {
		List<BaseProjectElementHotspot> elementHotspots = self()
				.listBaseElementHotspotByElementUuidAndHotspotIds(projectMerged, elementUuid, hotspotIds);
		if(elementHotspots.size() > 0 ) {
			// The delete is driven by the given hotspot ids, in chunks, not by the ids of the rows
			// read.
			BulkStatement.execute(hotspotIds, c -> projectsRepository.deleteProjectElementHotspotByElementUuidAndHotspotIds(
					projectMerged.getPartitionKey(), projectMerged.getId(), elementUuid, c));
		}
		return elementHotspots;
	}

	/**
	 * Looks up the plain element hotspot; when none exists and a hotspot id is given, falls back
	 * to the spatial hotspot and computes its position. Tags, sorting and exclusions are added
	 * only to a found hotspot.
	 */
	public BaseProjectElementHotspot selectBaseElementHotspot(ProjectMerged projectMerged,
			BaseProjectElementHotspot.ProjectElementHotspotId elementHotspotId, Optional<String> hotspotId) {
		ProjectElementService self = self();
		BaseProjectElementHotspot hotspot = projectsRepository.selectBaseProjectElementHotspot(
				projectMerged.getPartitionKey(),
				elementHotspotId);
		if (hotspot == null && hotspotId.isPresent()) {
			// fall back to the spatial hotspot
			hotspot = spatialService.selectProjectElementSpatialHotspot(projectMerged, elementHotspotId,
					hotspotId.get());
			self.addPositionToSpatialElementHotspot(projectMerged, hotspot);
		}
		// When nothing was found, null is returned without the following steps.
		if (hotspot == null) {
			return null;
		}
		// Tags come before sorting so the sort also orders them.
		self.addProjectHotspotTagToProjectElementHotspot(projectMerged.getPartitionKey(), hotspot);
		sortBaseProjectHotspotLinkAndTags(hotspot);
		self.addProjectHotspotExclusionToProjectElementHotspot(projectMerged, hotspot);
		return hotspot;
	}

	/**
	 * Full variant of selectBaseElementHotspot that also adds links and then, on those links, mime
	 * groups, element tags, element exclusions and downloaded flags; the links must be attached
	 * before the steps that read them.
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
		// Each step after the lookup runs even when the lookup and the fallback found nothing.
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
		return (ProjectElementHotspot) hotspot;
	}

	/**
	 * A hotspot counts as spatial when its runtime class is, or extends, either spatial hotspot
	 * type.
	 */
	private boolean isSpatial(Object elementHotspot) {
		return BaseProjectElementSpatialHotspot.class.isAssignableFrom(elementHotspot.getClass())
				|| ProjectElementSpatialHotspot.class.isAssignableFrom(elementHotspot.getClass());
	}

	/**
	 * Fills the yaw and pitch of a spatial hotspot relative to its scan, then, for a PVZ or VPZ
	 * scan that has no symlink or when scanLink is on, applies the scan's tilt correction to them.
	 * A null hotspot is left alone.
	 */
	public void addPositionToSpatialElementHotspot(ProjectMerged projectMerged, BaseProjectElementHotspot hotspot) {
		if (hotspot != null) {
			ProjectElementNode scan = self().selectProjectElementNode(projectMerged, hotspot.getId().getElementUuid());

			// A new SpatialLayerService is built on each call, so layers resolved here are not
			// kept between calls.
			SpatialLayerService spatialLayerCache = new SpatialLayerService(projectMerged, this, zoomifyService);
			SpatialLayer spatialLayer = spatialLayerCache.getLayerByChildUuid(hotspot.getId().getElementUuid());
			boolean scanLink = settingsService.selectSettings(projectMerged).isScanLink();
			spatialLayer.locator().setYawAndPitch(scan, hotspot, scanLink);

			BucketElement scanElement = scan.getBucketElement();
			boolean scanPanorama = (MimeTypes.PVZ.is(scanElement) || MimeTypes.VPZ.is(scanElement))
					&& (!scanElement.getTruview().hasSymlink() || scanLink);

			// Tilt correction runs only when both yaw and pitch are set; the corrected values
			// replace them on the hotspot.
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

	/**
	 * Finds the spatial layer that contains the scan node, using a fresh SpatialLayerService.
	 */
	public SpatialLayer resolveSpatialLayer(ProjectMerged projectMerged, ProjectElementNode scan) {
		SpatialLayerService spatialLayerCache = new SpatialLayerService(projectMerged, this, zoomifyService);
		return spatialLayerCache.getLayerByChildUuid(scan.getId().getUuid());
	}

	/**
	 * Throws HotspotSpatialException when the hotspot lies farther from the scan than the
	 * project's hotspot distance setting. The limit itself passes: with 50, a distance of 50.0 is
	 * accepted and 50.1 is rejected.
	 */
	public void checkForSpatialHotspotDistanceOverflow(ProjectMerged projectMerged, Scan scan,
			BaseProjectElementHotspot elementHotspot) {
		int maxDistance = settingsService.selectSettings(projectMerged.getAccountId(), projectMerged.getId())
				.getHotspotDistance();
		// Straight-line distance between the scan's coordinates and the hotspot's coordinates.
		double distance = Point3.width(scan.getCoords()).distanceTo(Point3.width(elementHotspot.getCoords()));

		if(distance > maxDistance)
			throw new HotspotSpatialException(messages.projectHotspotSpatialDistanceOverflow(distance, maxDistance));
			
	}
 
	/**
	 * Chunked read of the element's hotspots for the given ids, then sorted and enriched; an empty
	 * id list returns an immutable empty list without querying.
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



    /**
     * Stored element hotspots plus, for a PVZ or VPZ scan with no symlink or with scanLink on, the
     * positions found by the spatial positions service. Notes are cleared on all of them before
     * exclusions and downloaded flags are added.
     */
    public List<BaseProjectElementHotspot> listBaseElementHotspotByElementId(final ProjectMerged projectMerged, final BaseProjectElement.ProjectElementId elementId) {
        final var self = self();
        final var list = projectsRepository.listBaseProjectElementHotspotByElementId(projectMerged.getPartitionKey(), elementId, projectMerged.getExclusionId());
        var elementNode = self.selectProjectElementNode(projectMerged, elementId.getUuid());
        if ((MimeTypes.PVZ.is(elementNode.getBucketElement()) || MimeTypes.VPZ.is(elementNode.getBucketElement()))
                && (beFunc.noSymlink(elementNode.getBucketElement()) || settingsService.selectSettings(projectMerged).isScanLink())) {
            // Computed positions are appended to the list the repository returned.
            SpatialPositionsResponse positionsResponse = spatialPositionsService.findPositions(projectMerged, elementNode);
            list.addAll(positionsResponse.getElementHotspots());
        }
        // Operations on hotspots
        sortBaseHotspots(list);
        cleanBaseProjectHotspots(list);
        self.addProjectHotspotExclusionToProjectElementHotspots(projectMerged, list);
        self.addBucketElementDownloadedToHotspotLink(projectMerged.getPartitionKey(), projectMerged.getId(), list);
        return list;
    }

    public List<ProjectElementHotspot> listElementHotspotByElementId(final ProjectMerged projectMerged, final BaseProjectElement.ProjectElementId elementId) {
        return self().listElementHotspotByElementId(projectMerged, elementId, null);
    }

    /**
     * Like listBaseElementHotspotByElementId but for full hotspots: PVZ and VPZ scans always add
     * spatial positions, with yaw and pitch recomputed for linked panoramas, whatever their
     * symlink state. With a non-null mimeGroupPriority each hotspot gets the same clone of the
     * hotspots group carrying that priority.
     */
    public List<ProjectElementHotspot> listElementHotspotByElementId(final ProjectMerged projectMerged, final BaseProjectElement.ProjectElementId elementId, final Integer mimeGroupPriority) {
        final var self = self();
        final var list = projectsRepository.listProjectElementHotspotByElementId(projectMerged.getPartitionKey(), elementId, projectMerged.getExclusionId());
        var elementNode = self.selectProjectElementNode(projectMerged, elementId.getUuid());
        if (MimeTypes.PVZ.is(elementNode.getBucketElement()) || MimeTypes.VPZ.is(elementNode.getBucketElement())) {
            // Include spatial positions
            var positionsResponse = spatialPositionsService.findPositions(projectMerged, elementNode);
            List<ProjectElementHotspot> dynamicHotspots = spatialService.recomputeYawAndPitchForLinkedPanorama(projectMerged, elementNode, positionsResponse.getElementHotspots());
            list.addAll(dynamicHotspots);
        }
        MimeGroup mimeGroup = Objects.nonNull(mimeGroupPriority) ? MimeTypes.Groups.HOTSPOTS.group().cloneWithPriority(mimeGroupPriority.intValue()) : null;
        // Tags and links come from one project-wide map each, so their cost does not grow with the
        // hotspot count.
        self.addProjectHotspotTagToProjectElementHotspots(projectMerged.getPartitionKey(), projectMerged.getId(), list);
        self.addProjectHotspotLinkToProjectElementHotspots(projectMerged.getPartitionKey(), projectMerged.getId(), projectMerged.getExclusionId(), list);
        // Operations on hotspots
        sortBaseHotspots(list, mimeGroup);
        // Notes are cleared after sorting and before exclusions, on stored and computed hotspots
        // alike.
        cleanBaseProjectHotspots(list);
        self.addProjectHotspotExclusionToProjectElementHotspots(projectMerged, list);
        self.addBucketElementDownloadedToHotspotLink(projectMerged.getPartitionKey(), projectMerged.getId(), list);
        // Response
        return list;
    }

    /**
     * Builds the element id from the merged project and elementUuid and delegates through self().
     */
    public List<ProjectElementHotspot> listElementHotspot(final ProjectMerged projectMerged, final String elementUuid, final Integer mimeGroupPriority) {
        var elementId = new BaseProjectElement.ProjectElementId();
        elementId.setProjectId(projectMerged.getId());
        elementId.setUuid(elementUuid);
        return self().listElementHotspotByElementId(projectMerged, elementId, mimeGroupPriority);
    }

    /**
     * Element hotspots of one hotspot, sorted but not enriched.
     */
    public List<BaseProjectElementHotspot> listBaseElementHotspotByHotspotId(final ProjectMerged projectMerged, final String hotspotId) {
        final var list = projectsRepository.listBaseProjectElementHotspotByHotspotId(projectMerged.getPartitionKey(), projectMerged.getId(), hotspotId, projectMerged.getExclusionId());
        sortBaseHotspots(list);
        return list;
    }

    /**
     * Result of findHotspotLocations. Defaults are an empty hotspot map and immutable empty lists,
     * which stay in place when the hotspot does not exist.
     */
    public static class HotspotLocations {
        private ProjectHotspot hotspot;
        private String rootUuid = null;
        private List<ProjectElementNode> elements = Collections.emptyList();
        private List<BaseProjectElementHotspot> elementHotspots = Collections.emptyList();
        private Map<String, List<BaseProjectElementHotspot>> hotspotMap = new HashMap<>();

        public ProjectHotspot getHotspot() {
            return hotspot;
        }

        public String getRootUuid() {
            return rootUuid;
        }

        public List<ProjectElementNode> getElements() {
            return elements;
        }

        /**
         * Collectors.toMap throws IllegalStateException if two elements share a uuid.
         */
        public Map<String, ProjectElementNode> getElementMap() {
            return elements.stream().collect(Collectors.toMap(e -> e.getId().getUuid(), Function.identity()));
        }

        public List<BaseProjectElementHotspot> getElementHotspots() {
            return elementHotspots;
        }

        /**
         * Element hotspots with the given element hotspot id, as a lazy stream over the list.
         */
        public Stream<BaseProjectElementHotspot> getElementHotspots(final String elementHotspotId) {
            return elementHotspots.stream().filter(eh -> eh.getId().getElementHotspotId().equals(elementHotspotId));
        }

        public Map<String, List<BaseProjectElementHotspot>> getHotspotMap() {
            return hotspotMap;
        }
    }

    /**
     * Gathers where a hotspot appears: its element nodes and its element hotspots, grouped by
     * element uuid in hotspotMap. When the hotspot has coordinates and the spatial lookup returns
     * code 0, spatial element hotspots, nodes and map entries are merged in. Notes are removed
     * from the hotspot and its element hotspots, and elements are sorted by type group priority,
     * then by natural name order.
     */
    public HotspotLocations findHotspotLocations(final ProjectMerged merged, final String hotspotId) {
        final var self = self();
        final var locations = new HotspotLocations();
        // When the hotspot is not found the empty defaults are returned as they are.
        locations.hotspot = self.selectHotspot(merged, hotspotId);
        if (locations.hotspot != null) {
            // Remove hotspots notes
            locations.hotspot.setNotes(null);
            // The project must have a root node; its uuid is taken from the root's id.
            locations.rootUuid = self.selectRootProjectElementNode(merged.getPartitionKey(), merged.getId()).getId().getUuid();
            locations.elements = self.listProjectElementNodeByHotspotId(merged, ProjectHotspot.ProjectHotspotId.with(merged.getId(), hotspotId), null);
            // Replaces the immutable default with the repository's list, which the spatial merge
            // below appends to.
            locations.elementHotspots = self.listBaseElementHotspotByHotspotId(merged, hotspotId);
            for (BaseProjectElementHotspot elementHotspot : locations.elementHotspots) {
                // Builds uuid → element hotspots from the stored ones before the spatial merge.
                locations.hotspotMap.computeIfAbsent(elementHotspot.getId().getElementUuid(), elementUuids -> new ArrayList<>()).add(elementHotspot);
            }
            // If hotspot has coordinates
            if (self.existsProjectHotspotCoords(merged, hotspotId)) {
                var locationsResponse = spatialLocationsService.findLocations(merged, locations.hotspot);
                // If found, we add additional info
                if (locationsResponse.getCode() == 0) {
                    // Spatial element hotspots are appended to the stored ones.
                    locations.elementHotspots.addAll(locationsResponse.getElementHotspots());
                    List<ProjectElementNode> spatialElements = locationsResponse.getElementNodes();
                    for (ProjectElementNode projectElementNode : spatialElements) {
                        // If current node is not already present
                        if (!locations.hotspotMap.containsKey(projectElementNode.getId().getUuid())) {
                            // Adds the current node to the found elements
                            locations.elements.add(projectElementNode);
                        }
                    }
                    // Merges hotspots
                    Map<String, List<BaseProjectElementHotspot>> spatialHotspotMap = locationsResponse.getHotspotMap();
                    for (Map.Entry<String, List<BaseProjectElementHotspot>> entry : spatialHotspotMap.entrySet()) {
                        var uuid = entry.getKey();
                        // Spatial entries are appended to any list already present for that uuid
                        // rather than replacing it.
                        locations.hotspotMap.computeIfAbsent(uuid, elementUuids -> new ArrayList<>()).addAll(entry.getValue());
                    }
                }
            }
            // Remove notes from element hotspots
            locations.elementHotspots.forEach((eh) -> eh.setNotes(null));
            // Sort elements
            locations.elements.sort((a, b) -> {
                // Lower type group priority sorts first; equal priorities fall back to the names.
                int apri = MimeTypes.of(a.getBucketElement()).typeGroupPriority();
                int bpri = MimeTypes.of(b.getBucketElement()).typeGroupPriority();
                if (apri != bpri) {
                    return apri - bpri;
                }
                return StringComparators.getNaturalComparator().compare(a.getName(), b.getName());
            });
        }
        return locations;
    }

    /**
     * Sorts with baseHotspotComparator and sorts each hotspot's links and tags; a null list is
     * ignored.
     */
    public void sortBaseHotspots(final List<? extends BaseProjectHotspot> hotspots) {
        sortBaseHotspots(hotspots, null);
    }

    /**
     * When mimeGroup is given, each ProjectElementHotspot in the list gets that same group
     * instance; other hotspot types are only sorted.
     */
    protected void sortBaseHotspots(final List<? extends BaseProjectHotspot> hotspots, final MimeGroup mimeGroup) {
        if (hotspots != null) {
            Collections.sort(hotspots, Comparators.baseHotspotComparator);
            hotspots.stream()
                    .forEach(h -> {
                        if (Objects.nonNull(mimeGroup) && h instanceof ProjectElementHotspot) {
                            ((ProjectElementHotspot) h).setMimeGroup(mimeGroup);
                        }
                        sortBaseProjectHotspotLinkAndTags(h);
                    });
        }
    }

    /**
     * Same sorting without setting a mime group.
     */
    protected void sortHotspotsFiltered(final List<? extends BaseProjectHotspot> hotspots) {
        if (hotspots != null) {
            Collections.sort(hotspots, Comparators.baseHotspotComparator);
            hotspots.stream().forEach(this::sortBaseProjectHotspotLinkAndTags);
        }
    }

    /**
     * Sorts links, tags and, for a ProjectHotspot, coords, each in place; each null list is
     * skipped.
     */
    protected void sortBaseProjectHotspotLinkAndTags(final BaseProjectHotspot hotspot) {
        if (hotspot != null) {
            if (hotspot.getLinks() != null) {
                Collections.sort(hotspot.getLinks(), Comparators.hotspotLinkComparator);
            }

            if (hotspot.getTags() != null) {
                Collections.sort(hotspot.getTags(), Comparators.hotspotTagComparator);
            }

            if (hotspot instanceof ProjectHotspot) {
                ProjectHotspot projectHotspot = ProjectHotspot.class.cast(hotspot);
                if (projectHotspot.getCoords() != null) {
                    Collections.sort(projectHotspot.getCoords(), Comparators.hotspotCoordsComparator);
                }
            }
        }
    }

    /**
     * Clears notes on each hotspot of a non-null list.
     */
    protected void cleanBaseProjectHotspots(final List<? extends BaseProjectHotspot> hotspots) {
        if (hotspots != null) {
            hotspots.stream().forEach(h -> h.setNotes(null));
        }
    }

    /**
     * Assigns a new tsid as coords id, inserts, and returns the same object.
     */
    public ProjectHotspotCoords createHotspotCoords(final String partitionKey, final ProjectHotspotCoords hotspotCoords) {
        hotspotCoords.setCoordsId(UUIDFactory.tsid());
        projectsRepository.insertProjectHotspotCoords(partitionKey, hotspotCoords);
        return hotspotCoords;
    }

    /**
     * Inserts the coordinates in chunks.
     */
    public void bulkInsertHotspotCoords(final String partitionKey, final List<ProjectHotspotCoords> coordsList) {
        BulkStatement.execute(coordsList, list -> projectsRepository.bulkInsertProjectHotspotCoords(partitionKey, list));
    }

    public void updateHotspotCoords(final String partitionKey, final ProjectHotspotCoords coords) {
        projectsRepository.updateProjectHotspotCoords(partitionKey, coords);
    }

    /**
     * Deletes one coordinates row of the hotspot.
     */
    public void deleteHotspotCoords(final ProjectMerged projectMerged, final String hotspotId, final String coordsId) {
        projectsRepository.deleteProjectHotspotCoords(projectMerged.getPartitionKey(), projectMerged.getId(), hotspotId, coordsId);
    }

    /**
     * Skips null or empty lists and sends the ids in one call, without chunking.
     */
    public void bulkDeleteHotspotCoords(final ProjectMerged projectMerged, final String hotspotId, final List<String> coordsIds) {
        if (coordsIds != null && !coordsIds.isEmpty()) {
            projectsRepository.bulkDeleteProjectHotspotCoordsByCoordsIds(projectMerged.getPartitionKey(), projectMerged.getId(), hotspotId, coordsIds);
        }
    }

    /**
     * Deletes every coordinates row of the given hotspots, in chunks.
     */
    public void bulkDeleteHotspotCoords(final String partitionKey, final String projectId, final List<String> hotspotIds) {
        BulkStatement.execute(hotspotIds, hids -> projectsRepository.bulkDeleteProjectHotspotCoordsByHotspotIds(partitionKey, projectId, hids));
    }

    public ProjectHotspotCoords selectHotspotCoords(final ProjectMerged projectMerged, final String hotspotId, final String coordsId) {
        return projectsRepository.selectProjectHotspotCoords(projectMerged.getPartitionKey(), projectMerged.getId(), hotspotId, coordsId);
    }

    /**
     * Passes a null hotspot id to the overload, leaving the repository to decide the scope.
     */
    public List<ProjectHotspotCoords> listHotspotCoords(final ProjectMerged projectMerged) {
        return self().listHotspotCoords(projectMerged, null);
    }

    public List<ProjectHotspotCoords> listHotspotCoords(final ProjectMerged projectMerged, final String hotspotId) {
        return projectsRepository.listProjectHotspotCoords(projectMerged.getPartitionKey(), projectMerged.getId(), hotspotId);
    }

    /**
     * Groups the project's coordinates by hotspot id built from each row's project and hotspot id.
     */
    public Map<ProjectHotspot.ProjectHotspotId, List<ProjectHotspotCoords>> mapProjectHotspotCoords(final String partitionKey, final String projectId) {
        return projectsRepository.listProjectHotspotCoords(partitionKey, projectId, null).stream()
                .collect(Collectors.groupingBy((phc) -> ProjectHotspot.ProjectHotspotId.with(phc.getProjectId(), phc.getHotspotId()),
                        Collectors.mapping(Function.identity(), Collectors.toList())));
    }

    /**
     * Inner non-static class, so each instance belongs to a service instance; its fields are
     * filled only by findHotspotCoordinates.
     */
    public class HotspotCoordinates {
        private ProjectHotspot hotspot;
        private List<ProjectHotspotCoords> coordinates;
        private Map<String, String> locationsMap;

        public ProjectHotspot getHotspot() {
            return hotspot;
        }

        public List<ProjectHotspotCoords> getCoordinates() {
            return coordinates;
        }

        public Map<String, String> getLocationsMap() {
            return locationsMap;
        }
    }

    /**
     * Returns the hotspot, its coordinates and, for each coords id, the uuid of the element whose
     * spatial hotspot with that id lies closest to its own scan. A null value means no spatial
     * hotspot matched; when the lookup code is not 0 the map is empty and immutable.
     */
    public HotspotCoordinates findHotspotCoordinates(final ProjectMerged projectMerged, final String hotspotId) {
        final var self = self();
        final var coordinates = new HotspotCoordinates();
        coordinates.hotspot = self.selectHotspot(projectMerged, hotspotId);
        coordinates.coordinates = self.listHotspotCoords(projectMerged, hotspotId);
        var locationsResponse = spatialLocationsService.findLocations(projectMerged, coordinates.hotspot);
        if (locationsResponse.getCode() == 0) {
            // The cast requires every element hotspot from the lookup to be a
            // BaseProjectElementSpatialHotspot; another type throws ClassCastException.
            List<BaseProjectElementSpatialHotspot> spatialElementHotspots = locationsResponse.getElementHotspots().stream().map(eh -> BaseProjectElementSpatialHotspot.class.cast(eh)).collect(Collectors.toList());
            coordinates.locationsMap = new HashMap<>();
            for (ProjectHotspotCoords hc : coordinates.coordinates) {
                // Sorting by distance from the own scan and keeping the first element of the
                // reduce gives the closest match, or an empty Optional when none match.
                var mostCloser = spatialElementHotspots.stream()
                        .filter(eh -> eh.getId().getElementHotspotId().equals(hc.getCoordsId()))
                        .sorted(BaseProjectElementSpatialHotspot.sortBaseProjectElementHotspotByDistanceFromOwnScan)
                        .reduce((first, other) -> first);
                coordinates.locationsMap.put(hc.getCoordsId(), mostCloser.map(eh -> eh.getId().getElementUuid()).orElse(null));
            }
        } else {
            coordinates.locationsMap = Collections.emptyMap();
        }
        return coordinates;
    }

    /**
     * Tests for any coordinates of the hotspot by passing a null coords id.
     */
    public boolean existsProjectHotspotCoords(final ProjectMerged projectMerged, final String hotspotId) {
        return self().existsProjectHotspotCoords(projectMerged, hotspotId, null);
    }

    public boolean existsProjectHotspotCoords(final ProjectMerged projectMerged, final String hotspotId, final String coordsId) {
        return projectsRepository.existsProjectHotspotCoords(projectMerged.getPartitionKey(), projectMerged.getId(), hotspotId, coordsId);
    }

    protected <T extends ProjectHotspot> T setProjectHotspotCoordsToHotspot(final T hotspot, final List<ProjectHotspotCoords> tags) {
        hotspot.setCoords(tags);
        return hotspot;
    }

    /**
     * One query for this hotspot's coordinates, set on it and returned.
     */
    public <T extends ProjectHotspot> T addProjectHotspotCoordsToProjectHotspot(final String partitionKey, final T hotspot) {
        return setProjectHotspotCoordsToHotspot(hotspot, projectsRepository.listProjectHotspotCoords(partitionKey, hotspot.getId().getProjectId(), hotspot.getId().getHotspotId()));
    }

    /**
     * One project-wide query, then a map lookup per hotspot; hotspots without coordinates get
     * null.
     */
    protected void addProjectHotspotCoordsToProjectHotspots(final String partitionKey, final String projectId, final List<? extends ProjectHotspot> hotspots) {
        setProjectHotspotCoordsToProjectHotspots(hotspots, mapProjectHotspotCoords(partitionKey, projectId));
    }

    protected void setProjectHotspotCoordsToProjectHotspots(final List<? extends ProjectHotspot> hotspots, final Map<ProjectHotspot.ProjectHotspotId, List<ProjectHotspotCoords>> hotspotCoordsMap) {
        if (hotspots != null && !hotspots.isEmpty()) {
            hotspots.stream().forEach(h -> setProjectHotspotCoordsToHotspot(h, hotspotCoordsMap.get(h.getId())));
        }
    }

    /**
     * Builds one link per bucket element id and inserts them in chunks.
     */
    public void insertHotspotLinks(final String partitionKey, final ProjectHotspot.ProjectHotspotId hotspotId, final List<BaseBucketElement.BucketElementId> bucketElements) {
        final List<ProjectHotspotLink> links = bucketElements.stream().map(be -> {
            final var phl = new ProjectHotspotLink();
            phl.getId().setProjectId(hotspotId.getProjectId());
            phl.getId().setHotspotId(hotspotId.getHotspotId());
            phl.getId().setBucketHash(be.getBucketHash());
            phl.getId().setBucketElementHash(be.getHash());
            return phl;
        }).collect(Collectors.toList());
        BulkStatement.execute(links, list -> projectsRepository.insertProjectHotspotLinkMultiple(partitionKey, list));
    }

    public void deleteHotspotLink(final String partitionKey, final ProjectHotspotLink.ProjectHotspotLinkId id) {
        projectsRepository.deleteProjectHotspotLink(partitionKey, id);
    }

    /**
     * Skips an empty list and sends every id in one call.
     */
    public void deleteHotspotLinks(final String partitionKey, final ProjectHotspot.ProjectHotspotId hotspotId, final List<BaseBucketElement.BucketElementId> beIds) {
        if (!beIds.isEmpty()) {
            projectsRepository.deleteProjectHotspotLinkMultiple(partitionKey, hotspotId.getProjectId(), hotspotId.getHotspotId(), beIds);
        }
    }

    public List<ProjectHotspotLink> listHotspotLink(final String partitionKey, final String projectId, final String exclusionId) {
        return projectsRepository.listProjectHotspotLink(partitionKey, projectId, exclusionId);
    }

    /**
     * Groups the links by hotspot id from each link's project and hotspot id.
     */
    public Map<ProjectHotspot.ProjectHotspotId, List<ProjectHotspotLink>> mapProjectHotspotLink(final String partitionKey, final String projectId, final String exclusionId) {
        return self().listHotspotLink(partitionKey, projectId, exclusionId).stream().collect(Collectors.groupingBy((pht) -> ProjectHotspot.ProjectHotspotId.with(pht.getId().getProjectId(), pht.getId().getHotspotId()),
                Collectors.mapping(Function.identity(), Collectors.toList())));
    }

    protected <T extends BaseProjectHotspot> T setProjectHotspotLinkToHotspot(final T hotspot, final List<ProjectHotspotLink> links) {
        hotspot.setLinks(links);
        return hotspot;
    }

    /**
     * Reads the links of one hotspot with the given exclusion id.
     */
    public <T extends ProjectHotspot> T addProjectHotspotLinkToProjectHotspot(final String partitionKey, final String exclusionId, final T hotspot) {
        return setProjectHotspotLinkToHotspot(hotspot, projectsRepository.listProjectHotspotLinkByHotspotId(partitionKey, hotspot.getId(), exclusionId));
    }

    public void addProjectHotspotLinkToProjectHotspots(final String partitionKey, final String projectId, final String exclusionId, final List<? extends ProjectHotspot> hotspots) {
        setProjectHotspotLinkToProjectHotspots(hotspots, self().mapProjectHotspotLink(partitionKey, projectId, exclusionId));
    }







    /**
     * Hotspots missing from the map get null links.
     */
    public void setProjectHotspotLinkToProjectHotspots(List<? extends ProjectHotspot> hotspots,
            Map<ProjectHotspot.ProjectHotspotId, List<ProjectHotspotLink>> hotspotLinkMap) {
        if (hotspots != null && !hotspots.isEmpty()) {
            hotspots.stream()
                    .forEach(h -> {
                        ProjectHotspot hotspot = setProjectHotspotLinkToHotspot(h, hotspotLinkMap.get(h.getId()));
                    });
        }
    }

    /**
     * Link lookup keyed by the element hotspot's project id and hotspot id rather than by its own
     * id.
     */
    public <T extends ProjectElementHotspot> T addProjectHotspotLinkToProjectElementHotspot(
                String partitionKey, String exclusionId, T hotspot) {
        return setProjectHotspotLinkToHotspot(hotspot,
                projectsRepository.listProjectHotspotLinkByHotspotId(partitionKey, ProjectHotspot.ProjectHotspotId.with(hotspot.getId().getProjectId(), hotspot.getHotspotId()), exclusionId));
    }

    protected void addProjectHotspotLinkToProjectElementHotspots(String partitionKey,
            String projectId, String exclusionId,
            List<? extends ProjectElementHotspot> hotspots) {
        setProjectHotspotLinkToProjectElementHotspots(hotspots, self().mapProjectHotspotLink(partitionKey, projectId, exclusionId));
    }

    /**
     * The map key is rebuilt per element hotspot from its project id and hotspot id, so all
     * element hotspots of one hotspot share its links.
     */
    protected void setProjectHotspotLinkToProjectElementHotspots(List<? extends ProjectElementHotspot> hotspots,
            Map<ProjectHotspot.ProjectHotspotId, List<ProjectHotspotLink>> hotspotLinkMap) {
        if (hotspots != null && !hotspots.isEmpty()) {
            hotspots.stream()
                    .forEach(h -> {
                        ProjectElementHotspot hotspot = setProjectHotspotLinkToHotspot(h, hotspotLinkMap.get(ProjectHotspot.ProjectHotspotId.with(h.getId().getProjectId(), h.getHotspotId())));
                    });
        }
    }

    /**
     * Inserts one tag row per id in chunks and returns those tags read back; a null or empty list
     * returns an immutable empty list.
     */
    public List<ProjectHotspotTag> insertHotspotTag(String partitionKey, String projectId, String hotspotId, List<String> tagIds) {
        if (Objects.nonNull(tagIds) && !tagIds.isEmpty()) {
            List<ProjectHotspotTag.ProjectHotspotTagId> tagsToAdd = tagIds.stream()
                    .map(tagId -> ProjectHotspotTag.ProjectHotspotTagId.with(projectId, hotspotId, tagId))
                    .collect(Collectors.toList());
            BulkStatement.execute(tagsToAdd, chunck -> projectsRepository.bulkInsertProjectHotspotTag(partitionKey, chunck));
            // The hotspot id is read from the first built tag id, which holds the hotspotId
            // argument.
            return self().listHotspotTagByIds(partitionKey, projectId, tagsToAdd.get(0).getHotspotId(), tagIds);
        }
        return Collections.emptyList();
    }

    /* Returns the tags as they were before deletion */
    public List<ProjectHotspotTag> deleteHotspotTag(String partitionKey, String projectId, String hotspotId, List<String> tagIds) {
        // Reads the tags before deleting so they can be returned.
        if (Objects.nonNull(tagIds) && !tagIds.isEmpty()) {
            List<ProjectHotspotTag> tagsToDelete = self().listHotspotTagByIds(partitionKey, projectId, hotspotId, tagIds);
            BulkStatement.execute(tagIds, chunck -> projectsRepository.bulkDeleteProjectHotspotTag(partitionKey, projectId, hotspotId, chunck));
            return tagsToDelete;
        }
        return Collections.emptyList();
    }

    public List<ProjectHotspotTag> listHotspotTag(String partitionKey, String projectId, String hotspotId) {
        return projectsRepository.listProjectHotspotTagByHotspotId(partitionKey, ProjectHotspot.ProjectHotspotId.with(projectId, hotspotId));
    }

    /**
     * Read with the exclusion id cached for the project.
     */
    public List<ProjectHotspotTag> listHotspotTagByIds(String partitionKey, String projectId, String hotspotId, List<String> tagIds) {
        return projectsRepository.listProjectHotspotTagByIds(partitionKey,
                ProjectHotspot.ProjectHotspotId.with(projectId, hotspotId), tagIds,
                localProjectCache.getProjectExclusionId(partitionKey, projectId));
    }

    public List<ProjectHotspotTag> listHotspotTag(String partitionKey, String projectId) {
        return projectsRepository.listProjectHotspotTag(partitionKey, projectId);
    }

    /**
     * Groups every hotspot tag of the project by hotspot id.
     */
    public Map<ProjectHotspot.ProjectHotspotId, List<ProjectHotspotTag>> mapProjectHotspotTag(String partitionKey, String projectId) {
        return self().listHotspotTag(partitionKey, projectId).stream()
                .collect(Collectors.groupingBy(pht -> ProjectHotspot.ProjectHotspotId.with(pht.getId().getProjectId(), pht.getId().getHotspotId()),
                        Collectors.mapping(Function.identity(), Collectors.toList())));
    }

    protected <T extends BaseProjectHotspot> T setProjectHotspotTagToHotspot(T hotspot, List<ProjectHotspotTag> tags) {
        hotspot.setTags(tags);
        return hotspot;
    }

    /**
     * One query for this hotspot's tags, set on it and returned.
     */
    public <T extends ProjectHotspot> T addProjectHotspotTagToProjectHotspot(String partitionKey, T hotspot) {
        return setProjectHotspotTagToHotspot(hotspot,
                projectsRepository.listProjectHotspotTagByHotspotId(partitionKey, hotspot.getId()));
    }

    public void addProjectHotspotTagToProjectHotspots(String partitionKey, String projectId, List<? extends ProjectHotspot> hotspots) {
        setProjectHotspotTagToProjectHotspots(hotspots, self().mapProjectHotspotTag(partitionKey, projectId));
    }

    /**
     * Hotspots missing from the map get null tags.
     */
    protected void setProjectHotspotTagToProjectHotspots(List<? extends ProjectHotspot> hotspots, Map<ProjectHotspot.ProjectHotspotId, List<ProjectHotspotTag>> hotspotTagMap) {
        if (hotspots != null && !hotspots.isEmpty()) {
            hotspots.stream()
                    .forEach(h -> {
                        ProjectHotspot hotspot = setProjectHotspotTagToHotspot(h, hotspotTagMap.get(h.getId()));
                    });
        }
    }

    /**
     * Tag lookup keyed by the element hotspot's project id and hotspot id.
     */
    public <T extends BaseProjectElementHotspot> T addProjectHotspotTagToProjectElementHotspot(
            String partitionKey, T hotspot) {
        return setProjectHotspotTagToHotspot(hotspot,
                projectsRepository.listProjectHotspotTagByHotspotId(partitionKey, ProjectHotspot.ProjectHotspotId.with(hotspot.getId().getProjectId(), hotspot.getHotspotId())));
    }

    public void addProjectHotspotTagToProjectElementHotspots(String partitionKey, String projectId,
                                                        List<? extends ProjectElementHotspot> hotspots) {
        setProjectHotspotTagToProjectElementHotspots(hotspots, self().mapProjectHotspotTag(partitionKey, projectId));
    }

    /**
     * Same keying per element hotspot, so all element hotspots of one hotspot share its tags.
     */
    protected void setProjectHotspotTagToProjectElementHotspots(List<? extends ProjectElementHotspot> hotspots,
                                                            Map<ProjectHotspot.ProjectHotspotId, List<ProjectHotspotTag>> hotspotTagMap) {
        if (hotspots != null && !hotspots.isEmpty()) {
            hotspots.stream()
                    .forEach(h -> {
                        ProjectElementHotspot hotspot = setProjectHotspotTagToHotspot(h, hotspotTagMap.get(ProjectHotspot.ProjectHotspotId.with(h.getId().getProjectId(), h.getHotspotId())));
                    });
        }
    }

    /**
     * Inserts one exclusion row per company id in chunks, then returns the companies that now
     * exclude the hotspot for those ids.
     */
    public List<ProjectCompany> insertHotspotExclusion(String partitionKey, String projectId, String hotspotId, List<String> exclusionIds) {
        if (Objects.nonNull(exclusionIds) && !exclusionIds.isEmpty()) {
            List<ProjectHotspotExclusion> exclusionsToAdd = exclusionIds.stream()
                    .map(exclusionId -> new ProjectHotspotExclusion(projectId, hotspotId, exclusionId))
                    .collect(Collectors.toList());
            BulkStatement.execute(exclusionsToAdd, chunck -> projectsRepository.bulkInsertProjectHotspotExclusion(partitionKey, chunck));
            return self().listHotspotExclusionCompanyByExclusionIds(partitionKey, projectId, hotspotId, exclusionIds);
        }
        return Collections.emptyList();
    }

    /**
     * Reads the companies first so they can be returned, then deletes by company id in chunks.
     */
    public List<ProjectCompany> deleteHotspotExclusion(String partitionKey, String projectId, String hotspotId, List<String> exclusionIds) {
        if (Objects.nonNull(exclusionIds) && !exclusionIds.isEmpty()) {
            List<ProjectCompany> exclusionsToDelete = self().listHotspotExclusionCompanyByExclusionIds(partitionKey, projectId, hotspotId, exclusionIds);
            BulkStatement.execute(exclusionIds, chunck -> projectsRepository.bulkDeleteProjectHotspotExclusionByExclusionIds(partitionKey, projectId, hotspotId, chunck));
            return exclusionsToDelete;
        }
        return Collections.emptyList();
    }

    public List<ProjectCompany> listHotspotExclusionCompanyByExclusionIds(String partitionKey, String projectId, String hotspotId, List<String> exclusionIds) {
        return localProjectRepository.listProjectCompanyShareOwnerByProjectHotspotExclusionOwnerIds(partitionKey, projectId, hotspotId, exclusionIds);
    }

    /**
     * If a scheduled job is running, partitionKey is replaced by the bot account
     * @param partitionKey
     * @param projectId
     * @return bucket element id downloaded in cache (user caches)
     */
    public Set<BucketElementId> bucketElementDownloadedSet(String partitionKey, String projectId) {
        // handleExclusion starts true and becomes false only when a bot identity is in use and the
        // project is absent from the bot's cache.
        boolean handleExclusion = true;
        if (configurationContextFactory.canBeScheduled()) {
            Optional<Identity> userAgent = configurationContextFactory.getBotIdentity();
            if (userAgent.isPresent()) {
                partitionKey = userAgent.get().getAccountId();
                if (localProjectCache.getProjectSafe(partitionKey, projectId) == null) {
                    handleExclusion = false; // project not cached for the bot: ignore exclusion
                }
            }
        }
        return localStorageService.localBucketElementDownloadedSet(partitionKey, projectId, handleExclusion);
    }

    /**
     * Single-element check with the same bot-account substitution as bucketElementDownloadedSet
     * but without the cache check; with no bot identity the given partition key is kept.
     */
    public boolean isBucketElementDownloaded(String partitionKey, String projectId, BucketElementId beid) {
        // when scheduled, look up the bot account's storage instead
        if (configurationContextFactory.canBeScheduled()) {
            Optional<Identity> userAgent = configurationContextFactory.getBotIdentity();
            partitionKey = userAgent.map(ua -> ua.getAccountId()).orElse(partitionKey);
        }
        return localStorageService.isStorageElementDownloaded(partitionKey, projectId, beid.getBucketHash(), beid.getHash());
    }

    /**
     * One storage lookup for this element, made through self().
     */
    public ProjectElementNode addBucketElementDownloadedToElementNode(String partitionKey,
                                                        String projectId, ProjectElementNode pen) {
        return setBucketElementDownloadedToElementNode(pen, self().isBucketElementDownloaded(partitionKey, projectId, pen.getBucketElement().getId()));
    }

    /**
     * Types for which isAlwaysDownloaded is true count as downloaded whatever storage says.
     */
    public ProjectElementNode setBucketElementDownloadedToElementNode(ProjectElementNode pen, boolean downloaded) {
        pen.setDownloaded(downloaded || MimeTypes.of(pen.getBucketElement()).isAlwaysDownloaded());
        return pen;
    }

    /**
     * One project-wide set, then a lookup per node.
     */
    public void addBucketElementDownloadedToElementNodes(String partitionKey,
                                                         String projectId, List<ProjectElementNode> pens) {
        Set<BucketElementId> bucketElementDownloadedSet = self().bucketElementDownloadedSet(partitionKey, projectId);
        setBucketElementDownloadedToElementNodes(pens, bucketElementDownloadedSet);
    }

    /**
     * Each node's flag comes from the same set.
     */
    protected void setBucketElementDownloadedToElementNodes(
                List<ProjectElementNode> pens,
                Set<BucketElementId> bucketElementDownloadedSet) {
        pens.stream()
                .forEach(pen -> setBucketElementDownloadedToElementNode(pen, bucketElementDownloadedSet.contains(pen.getBucketElement().getId())));
    }

    /**
     * Sets the flag on the tree node and on the element node held in its "element" data, when
     * there is one.
     */
    protected JstreeElementNode setBucketElementDownloadedToNode(JstreeElementNode jen, boolean downloaded) {
        jen.setDownloaded(downloaded || MimeTypes.of(jen.getBucketElement()).isAlwaysDownloaded());
        ProjectElementNode elementNode = (ProjectElementNode) jen.getData("element");
        if ( elementNode != null ) {
            setBucketElementDownloadedToElementNode(elementNode, downloaded);
        }

        return jen;
    }

    /**
     * Looks storage up with the given partition key directly, without the bot-account
     * substitution.
     */
    public JstreeElementNode addBucketElementDownloadedToNode(String partitionKey,
                                                              String projectId, JstreeElementNode jen) {
        return setBucketElementDownloadedToNode(jen, localStorageService.isStorageElementDownloaded(partitionKey, projectId, jen.getBucketElement().getId().getBucketHash(), jen.getBucketElement().getId().getHash()));
    }

    /**
     * One project-wide set, then a lookup per tree node.
     */
    public void addBucketElementDownloadedToNodes(String partitionKey,
                                            String projectId, List<JstreeElementNode> jens) {
        Set<BucketElementId> bucketElementDownloadedSet = bucketElementDownloadedSet(partitionKey, projectId);
        setBucketElementDownloadedToNodes(jens, bucketElementDownloadedSet);
    }

    protected void setBucketElementDownloadedToNodes(
            List<JstreeElementNode> jens,
            Set<BucketElementId> bucketElementDownloadedSet) {
        jens.stream()
                .forEach(jen -> setBucketElementDownloadedToNode(jen, bucketElementDownloadedSet.contains(jen.getBucketElement().getId())));
    }

    /**
     * Only a hotspot with a non-empty link list triggers the storage query.
     */
    protected <T extends BaseProjectHotspot> T addBucketElementDownloadedToHotspotLink(String partitionKey, String projectId, T hotspot) {
        if ( hotspot != null
                && hotspot.getLinks() != null
                && !hotspot.getLinks().isEmpty()) {
            addBucketElementDownloadedToHotspotLinks(partitionKey, projectId, hotspot.getLinks());
        }
        return hotspot;
    }

    /**
     * One downloaded set serves every hotspot; hotspots with null or empty links are skipped by
     * the per-link step.
     */
    public void addBucketElementDownloadedToHotspotLink(String partitionKey, String projectId, List<? extends BaseProjectHotspot> hotspots) {
        if ( hotspots != null
                && !hotspots.isEmpty() ) {
            Set<BucketElementId> bucketElementDownloadedSet = bucketElementDownloadedSet(partitionKey, projectId);
            hotspots.stream()
                    .forEach(hotspot -> setBucketElementDownloadedToHotspotLinks(hotspot.getLinks(), bucketElementDownloadedSet));
        }
    }

    /**
     * Same rule as for nodes: always-downloaded types count as downloaded.
     */
    protected ProjectHotspotLink setBucketElementDownloadedToHotspotLink(ProjectHotspotLink link, boolean downloaded) {
        link.setDownloaded(downloaded || MimeTypes.of(link.getBucketElement()).isAlwaysDownloaded());
        return link;
    }

    /**
     * Single-link check straight against storage with the given partition key.
     */
    public ProjectHotspotLink addBucketElementDownloadedToHotspotLink(String partitionKey, String projectId, ProjectHotspotLink link) {
        return setBucketElementDownloadedToHotspotLink(link,
                localStorageService.isStorageElementDownloaded(partitionKey, projectId, link.getBucketElement().getId().getBucketHash(), link.getBucketElement().getId().getHash()));
    }

    public void addBucketElementDownloadedToHotspotLinks(String partitionKey, String projectId, List<ProjectHotspotLink> links) {
        Set<BucketElementId> bucketElementDownloadedSet = self().bucketElementDownloadedSet(partitionKey, projectId);
        setBucketElementDownloadedToHotspotLinks(links, bucketElementDownloadedSet);
    }


    /**
     * Null or empty link lists are left as they are.
     */
    protected void setBucketElementDownloadedToHotspotLinks(
                List<ProjectHotspotLink> links,
                Set<BucketElementId> bucketElementDownloadedSet) {
        if (links != null && !links.isEmpty()) {
            links.stream()
                    .forEach(jen -> setBucketElementDownloadedToHotspotLink(jen, bucketElementDownloadedSet.contains(jen.getBucketElement().getId())));
        }
    }

    /**
     * Adds mime groups only when the hotspot has links.
     */
    protected <T extends BaseProjectHotspot> T addBucketElementMimeGroupToHotspotLink(T hotspot) {
        if ( hotspot != null
                && hotspot.getLinks() != null
                && !hotspot.getLinks().isEmpty()) {
            addBucketElementMimeGroupToHotspotLinks(hotspot.getLinks());
        }
        return hotspot;
    }

    /**
     * Each link gets the group MimeTypes derives from its bucket element.
     */
    protected void addBucketElementMimeGroupToHotspotLinks(List<ProjectHotspotLink> links) {
        links.forEach(l -> l.setMimeGroup(MimeTypes.groupOf(l.getBucketElement())));
    }

    public <T extends BaseProjectHotspot> T addBucketElementTagsToHotspotLink(String partitionKey, String projectId, T hotspot) {
        if ( hotspot != null
                && hotspot.getLinks() != null
                && !hotspot.getLinks().isEmpty()) {
            addBucketElementTagsToHotspotLinks(partitionKey, projectId, hotspot.getLinks());
        }
        return hotspot;
    }

    /**
     * Collects the links' element ids, reads their tags in one query and sets each link's bucket
     * element tags.
     */
    public void addBucketElementTagsToHotspotLinks(String partitionKey, String projectId, List<ProjectHotspotLink> links) {
        if ( links != null
                && !links.isEmpty()) {
            List<BucketElementId> beIds = links.stream()
                    .map(l -> (l.getBucketElement().getId()))
                    .collect(Collectors.toList());
            Map<BucketElementId, List<ProjectTag>> bucketElementTagMap = self().bucketElementTagMap(partitionKey, projectId, beIds);
            setBucketElementDownloadedToHotspotLinks(links, bucketElementTagMap);
        }
    }
    /**
     * The overload taking a tag map sets each link's bucket element tags; links whose element is
     * absent from the map get null tags.
     */
    protected void setBucketElementDownloadedToHotspotLinks(
                List<ProjectHotspotLink> links,
                Map<BucketElementId, List<ProjectTag>> bucketElementTagMap
    ) {
        if ( links != null
                && !links.isEmpty()) {
            links.stream()
                    .forEach(link -> setBucketElementTagToHotspotLink(link, bucketElementTagMap.get(link.getBucketElement().getId())));
        }
    }
    protected ProjectHotspotLink setBucketElementTagToHotspotLink(ProjectHotspotLink link, List<ProjectTag> tags) {
        link.getBucketElement().setTags(tags);
        return link;
    }

    /**
     * Collectors.toMap throws IllegalStateException if the query returns the same element id
     * twice.
     */
    public Map<BucketElementId, List<ProjectTag>> bucketElementTagMap(String partitionKey, String projectId, List<BucketElementId> beIds) {
        return projectsRepository.listBucketElementMicroWithTagsByIds(partitionKey, projectId, beIds).stream()
                .collect(Collectors.toMap(BaseBucketElement::getId, be -> be.getTags()));
    }

    /**
     * Every share-owner company of the partition, keyed by company id.
     */
    public Map<String, ProjectCompany> mapProjectCompanyShareOwner(String partitionKey) {
        return localProjectRepository.listProjectCompanyShareOwner(partitionKey, null).stream()
                .collect(Collectors.toMap(ProjectCompany::getId, Function.identity()));
    }

    /**
     * Groups exclusion rows into element id → companies; a share owner id absent from companies
     * puts a null entry in the list.
     */
    private Map<BucketElementId, List<ProjectCompany>> groupBucketElementExclusion(List<BucketElementExclusion> exclusions, Map<String, ProjectCompany> companies) {
        return exclusions.stream()
                .collect(Collectors.groupingBy(bex -> BucketElementId.with(bex.getProjectId(), bex.getBucketHash(), bex.getBucketElementHash()),
                                Collectors.mapping(bex -> companies.get(bex.getShareOwnerId()), Collectors.toList())));
    }

    /**
     * Empty immutable map when the project cannot handle exclusions; otherwise every exclusion of
     * the project, grouped per element.
     */
    @Transactional(readOnly = true)
    public Map<BucketElementId, List<ProjectCompany>> mapBucketElementExclusion(ProjectMerged projectMerged) {
        if (projectMerged.canHandleExclusion()) {
            Map<String, ProjectCompany> companies = self().mapProjectCompanyShareOwner(projectMerged.getPartitionKey());
            return groupBucketElementExclusion(projectsRepository.listBucketElementExclusion(projectMerged.getPartitionKey(), projectMerged.getId()), companies);
        }
        return Collections.emptyMap();
    }

    /**
     * Same, limited to beIds; a null or empty list returns the empty map without querying.
     */
    @Transactional(readOnly = true)
    public Map<BucketElementId, List<ProjectCompany>> mapBucketElementExclusion(ProjectMerged projectMerged, List<BucketElementId> beIds) {
        if (projectMerged.canHandleExclusion() && beIds != null && !beIds.isEmpty()) {
            Map<String, ProjectCompany> companies = self().mapProjectCompanyShareOwner(projectMerged.getPartitionKey());
            return groupBucketElementExclusion(projectsRepository.listBucketElementExclusionByBucketElementIds(projectMerged.getPartitionKey(), projectMerged.getId(), beIds), companies);
        }
        return Collections.emptyMap();
    }

    /**
     * Date and altitude range filter over bucket elements; each bound is optional and inclusive.
     */
    static class ItemCustomFilter {
        private LocalDate dateFrom;
        private LocalDate dateTo;
        private Double altitudeFrom;
        private Double altitudeTo;
        private Double offset;
        private BucketElementFunctions beFunc = new BucketElementFunctions();

        public LocalDate getDateFrom() {
            return dateFrom;
        }

        public void setDateFrom(LocalDate dateFrom) {
            this.dateFrom = dateFrom;
        }

        public LocalDate getDateTo() {
            return dateTo;
        }

        public void setDateTo(LocalDate dateTo) {
            this.dateTo = dateTo;
        }

        public Double getAltitudeFrom() {
            return altitudeFrom;
        }

        public void setAltitudeFrom(Double altitudeFrom) {
            this.altitudeFrom = altitudeFrom;
        }

        public Double getAltitudeTo() {
            return altitudeTo;
        }

        public void setAltitudeTo(Double altitudeTo) {
            this.altitudeTo = altitudeTo;
        }

        /**
         * Constructor without altitude offset; the offset stays null.
         */
        public ItemCustomFilter(LocalDate dateFrom, LocalDate dateTo, Double altitudeFrom, Double altitudeTo) {
            this(dateFrom, dateTo, altitudeFrom, altitudeTo, null);
        }

        public ItemCustomFilter(LocalDate dateFrom, LocalDate dateTo, Double altitudeFrom, Double altitudeTo, Double offset) {
            this.dateFrom = dateFrom;
            this.dateTo = dateTo;
            this.altitudeFrom = altitudeFrom;
            this.altitudeTo = altitudeTo;
            this.offset = offset;
        }

        /**
         * Rejects an element when a set bound is crossed, or when a bound is set and the element
         * has no value for it. With altitudeFrom 10.0 and altitudeTo 20.0, altitudes 10.0 and 20.0
         * pass, 9.9 and 20.1 fail, and a missing altitude fails.
         */
        public boolean isActive(BucketElement be) {
            // Dates are compared as LocalDate values, so the time of day plays no part.
            LocalDate beDate = TimeUtils.toLocalDate(beFunc.getDate(be));
            if (dateFrom != null && (beDate == null || beDate.isBefore(dateFrom))) {
                return false;
            }
            if (dateTo != null && (beDate == null || beDate.isAfter(dateTo))) {
                return false;
            }
            Double beAltitude = beFunc.getAltitude(be, offset);
            if (altitudeFrom != null && (beAltitude == null || beAltitude < altitudeFrom)) {
                return false;
            }
            // compareTo keeps the upper bound inclusive, matching the strict less-than used for
            // the lower bound.
            if (altitudeTo != null && (beAltitude == null || beAltitude.compareTo(altitudeTo) > 0)) {
                return false;
            }
            return true;
        }

        public boolean notActive(BucketElement be) {
            return !isActive(be);
        }

        @Override
        public String toString() {
            // Prints under the name ItemElementCustomFilter and leaves out null bounds and the
            // offset.
            return "ItemElementCustomFilter [" + (dateFrom != null ? "dateFrom=" + dateFrom + ", " : "")
                    + (dateTo != null ? "dateTo=" + dateTo + ", " : "")
                    + (altitudeFrom != null ? "altitudeFrom=" + altitudeFrom + ", " : "")
                    + (altitudeTo != null ? "altitudeTo=" + altitudeTo : "") + "]";
        }

    }

    /**
     * Exclusions limited to the given company ids, grouped per element.
     */
    @Transactional(readOnly = true)
    public Map<BaseBucketElement.BucketElementId, List<ProjectCompany>> mapBucketElementExclusionByExclusionId(ProjectMerged projectMerged, List<String> companyIds) {
        if (projectMerged.canHandleExclusion()) {
            Map<String, ProjectCompany> companies = self().mapProjectCompanyShareOwner(projectMerged.getPartitionKey());
            return groupBucketElementExclusion(projectsRepository.listBucketElementExclusionByExclusionIds(projectMerged.getPartitionKey(), projectMerged.getId(), companyIds), companies);
        }
        return Collections.emptyMap();
    }

    /**
     * Decides on exclusion handling from the cached project and reads the ids in chunks.
     */
    @Transactional(readOnly = true)
    public Map<BaseBucketElement.BucketElementId, List<ProjectCompany>> mapBucketElementExclusionByBucketElementId(String partitionKey,
            String projectId, List<BaseBucketElement.BucketElementId> bucketElementIds) {
        if (localProjectCache.getProject(partitionKey, projectId).canHandleExclusion()) {
            Map<String, ProjectCompany> companies = self().mapProjectCompanyShareOwner(partitionKey);
            List<BucketElementExclusion> exclusions = BulkStatement.executeSelect(bucketElementIds, ids -> {
                return projectsRepository.listBucketElementExclusionByBucketElementIds(partitionKey, projectId, ids);
            });
            return groupBucketElementExclusion(exclusions, companies);
        }
        return Collections.emptyMap();
    }

    /**
     * Sets the list as given; null clears the element's exclusions.
     */
    public ProjectElementNode setBucketElementExclusionToElementNode(ProjectElementNode pen, List<ProjectCompany> exclusions) {
        pen.getBucketElement().setExclusions(exclusions);
        return pen;
    }

    /** Ensures that each element node of a project carries its bucket element exclusions. */
    public void addBucketElementExclusionToElementNodes(ProjectMerged projectMerged, List<ProjectElementNode> elementNodes) {
        if (projectMerged.canHandleExclusion()) {
            // One project-wide map for all nodes; nodes absent from it get null exclusions.
            Map<BaseBucketElement.BucketElementId, List<ProjectCompany>> exclusionMap = self().mapBucketElementExclusion(projectMerged);
            elementNodes.forEach(en -> setBucketElementExclusionToElementNode(en, exclusionMap.get(en.getBucketElement().getId())));
        }
    }

    /** Ensures that the element node of a project carries its bucket element exclusions. */
    public void addBucketElementExclusionToElementNode(ProjectMerged projectMerged, ProjectElementNode en) {
        // One query for this node only, rather than the project-wide map.
        if (projectMerged.canHandleExclusion()) {
            BaseBucketElement.BucketElementId beId = en.getBucketElement().getId();
            List<ProjectCompany> exclusions = localProjectRepository.listProjectCompanyShareOwnerByBucketElementExclusion(projectMerged.getPartitionKey(),
                    projectMerged.getId(), beId.getBucketHash(), beId.getHash());
            setBucketElementExclusionToElementNode(en, exclusions);
        }
    }

    /** Ensures that each {@link BucketElement} node has its exclusions. */
    public void addBucketElementExclusionToNodes(ProjectMerged projectMerged, List<JstreeElementNode> nodes) {
        // One project-wide map for all tree nodes; nodes absent from it get null exclusions.
        if (projectMerged.canHandleExclusion()) {
            Map<BaseBucketElement.BucketElementId, List<ProjectCompany>> exclusionMap = self().mapBucketElementExclusion(projectMerged);
            nodes.forEach(jen -> {
                List<ProjectCompany> exclusions = exclusionMap.get(jen.getBucketElement().getId());
                setBucketElementExclusionToNode(jen, exclusions);
            });
        }
    }

    /** Ensures that a {@link BucketElement} node has its exclusions. */
    public void addBucketElementExclusionToNode(ProjectMerged projectMerged, JstreeElementNode jen) {
        // One query for this tree node only.
        if (projectMerged.canHandleExclusion()) {
            BaseBucketElement.BucketElementId beId = jen.getBucketElement().getId();
            List<ProjectCompany> exclusions = localProjectRepository.listProjectCompanyShareOwnerByBucketElementExclusion(projectMerged.getPartitionKey(),
                    projectMerged.getId(), beId.getBucketHash(), beId.getHash());
            setBucketElementExclusionToNode(jen, exclusions);
        }
    }

    /**
     * Collects the link elements and sets their exclusions with one query limited to their ids.
     */
    public <T extends BaseProjectHotspot> T addBucketElementExclusionToHotspotLink(ProjectMerged projectMerged, T projectHotspot) {
        if (projectMerged.canHandleExclusion() && projectHotspot.getLinks() != null && !projectHotspot.getLinks().isEmpty()) {
            // Raw cast from the links' bucket elements to a list of BucketElement.
            List<BucketElement> bucketElements = (List) projectHotspot.getLinks().stream().map(ProjectHotspotLink::getBucketElement).collect(Collectors.toList());
            addBucketElementExclusionToBucketElements(projectMerged, bucketElements);
        }
        return projectHotspot;
    }

    /** Ensures that each {@link BucketElement} is aware of its exclusions. */
    public void addBucketElementExclusionToBucketElements(ProjectMerged projectMerged, List<BucketElement> elements) {
        // The query is limited to the ids of the given elements.
        if (projectMerged.canHandleExclusion()) {
            List<BaseBucketElement.BucketElementId> beids = elements.stream().map(BaseBucketElement::getId).collect(Collectors.toList());
            Map<BaseBucketElement.BucketElementId, List<ProjectCompany>> exclusionMap = self().mapBucketElementExclusion(projectMerged, beids);
            elements.forEach(be -> be.setExclusions(exclusionMap.get(be.getId())));
        }
    }

    /** Ensures that a {@link BucketElement} is aware of its exclusions. */
    public void addBucketElementExclusionToBucketElement(ProjectMerged projectMerged, BucketElement element) {
        // One query for this element only.
        if (projectMerged.canHandleExclusion()) {
            List<ProjectCompany> exclusions = localProjectRepository.listProjectCompanyShareOwnerByBucketElementExclusion(projectMerged.getPartitionKey(), projectMerged.getId(),
                    element.getId().getBucketHash(), element.getId().getHash());
            element.setExclusions(exclusions);
        }
    }

    /** Sets the exclusions on a {@link BucketElement} node and on its attached element node. */
    public JstreeElementNode setBucketElementExclusionToNode(JstreeElementNode jen, List<ProjectCompany> exclusions) {
        // Keeps the tree node and its attached element node in step.
        jen.getBucketElement().setExclusions(exclusions);
        ProjectElementNode elementNode = (ProjectElementNode) jen.getData("element");
        if (elementNode != null) {
            elementNode.getBucketElement().setExclusions(exclusions);
        }
        return jen;
    }

    /** Groups company exclusions by hotspot id. */
    public Map<String, List<ProjectCompany>> groupProjectHotspotExclusion(List<ProjectHotspotExclusion> exclusions,
            Map<String, ProjectCompany> companies) {
        // Groups hotspot exclusions into hotspot id → companies; an unknown share owner adds a
        // null entry.
        return exclusions.stream().collect(Collectors.groupingBy(phx -> phx.getHotspotId(),
                Collectors.mapping(phx -> companies.get(phx.getShareOwnerId()), Collectors.toList())));
    }

    /** Maps project hotspot id to company exclusions. */
    @Transactional(readOnly = true)
    public Map<String, List<ProjectCompany>> mapProjectHotspotExclusion(ProjectMerged projectMerged) {
        // Empty immutable map when exclusions cannot be handled.
        if (projectMerged.canHandleExclusion()) {
            Map<String, ProjectCompany> companies = self().mapProjectCompanyShareOwner(projectMerged.getPartitionKey());
            return groupProjectHotspotExclusion(projectsRepository.listProjectHotspotExclusion(projectMerged.getPartitionKey(), projectMerged.getId()),
                    companies);
        }
        return Collections.emptyMap();
    }

    /**
     * Limited to the given company ids.
     */
    @Transactional(readOnly = true)
    public Map<String, List<ProjectCompany>> mapProjectHotspotExclusionByExclusionId(ProjectMerged projectMerged, List<String> companyIds) {
        if (projectMerged.canHandleExclusion()) {
            Map<String, ProjectCompany> companies = self().mapProjectCompanyShareOwner(projectMerged.getPartitionKey());
            return groupProjectHotspotExclusion(projectsRepository.listProjectHotspotExclusionByExclusionIds(projectMerged.getPartitionKey(), projectMerged.getId(), companyIds),
                    companies);
        }
        return Collections.emptyMap();
    }

    /**
     * Limited to the given hotspot ids, read in chunks.
     */
    @Transactional(readOnly = true)
    public Map<String, List<ProjectCompany>> mapProjectHotspotExclusionByHotspotId(ProjectMerged projectMerged,
            List<String> hotspotIds) {
        if (projectMerged.canHandleExclusion()) {
            Map<String, ProjectCompany> companies = self().mapProjectCompanyShareOwner(projectMerged.getPartitionKey());
            List<ProjectHotspotExclusion> exclusions = BulkStatement.executeSelect(hotspotIds, ids -> {
                return projectsRepository.listProjectHotspotExclusionByHotspotIds(projectMerged.getPartitionKey(),
                        projectMerged.getId(), ids);
            });
            return groupProjectHotspotExclusion(exclusions, companies);
        }
        return Collections.emptyMap();
    }

    /** Ensures that each {@link ProjectHotspot} is aware of its exclusions. */
    @Transactional(readOnly = true)
    public void addProjectHotspotExclusionToHotspots(ProjectMerged projectMerged, List<ProjectHotspot> hotspots) {
        // One project-wide map for all hotspots; hotspots without exclusions get null.
        if (projectMerged.canHandleExclusion()) {
            Map<String, List<ProjectCompany>> exclusionMap = self().mapProjectHotspotExclusion(projectMerged);
            hotspots.forEach(peh -> {
                peh.setExclusions(exclusionMap.get(peh.getId().getHotspotId()));
            });
        }
    }

    /** Ensures that a {@link ProjectHotspot} is aware of its exclusions. */
    @Transactional(readOnly = true)
    public void addProjectHotspotExclusionToHotspot(ProjectMerged projectMerged, ProjectHotspot hotspot) {
        // One query for this hotspot only.
        if (projectMerged.canHandleExclusion()) {
            hotspot.setExclusions(localProjectRepository.listProjectCompanyShareOwnerByProjectHotspotExclusion(projectMerged.getPartitionKey(), projectMerged.getId(), hotspot.getId().getHotspotId()));
        }
    }

    /** Ensures that each {@link BaseProjectElementHotspot} is aware of its exclusions. */
    @Transactional(readOnly = true)
    public void addProjectHotspotExclusionToProjectElementHotspots(ProjectMerged projectMerged,
            List<? extends BaseProjectElementHotspot> hotspots) {
        // Element hotspots are looked up by their hotspot id, so all element hotspots of one
        // hotspot share its exclusions.
        if (projectMerged.canHandleExclusion()) {
            Map<String, List<ProjectCompany>> exclusionMap = self().mapProjectHotspotExclusion(projectMerged);
            hotspots.forEach(peh -> {
                peh.setExclusions(exclusionMap.get(peh.getHotspotId()));
            });
        }
    }

    /** Ensures that a {@link BaseProjectElementHotspot} is aware of its exclusions. */
    @Transactional(readOnly = true)
    public void addProjectHotspotExclusionToProjectElementHotspot(ProjectMerged projectMerged, BaseProjectElementHotspot hotspot) {
        // One query for this element hotspot's hotspot.
        if (projectMerged.canHandleExclusion()) {
            hotspot.setExclusions(localProjectRepository.listProjectCompanyShareOwnerByProjectHotspotExclusion(projectMerged.getPartitionKey(), projectMerged.getId(), hotspot.getHotspotId()));
        }
    }






    /**
     * Assigns a new tag id, inserts and returns the same object.
     */
    public ProjectTag createProjectTag(String partitionKey, ProjectTag projectTag) {
        projectTag.getId().setTagId(UUIDFactory.significantBits());
        projectsRepository.insertProjectTag(partitionKey, projectTag);
        return projectTag;
    }

    /**
     * Returns the tag as stored after the update.
     */
    public ProjectTag updateProjectTag(String partitionKey, ProjectTag projectTag) {
        projectsRepository.updateProjectTag(partitionKey, projectTag);
        return projectsRepository.selectProjectTag(partitionKey, projectTag.getId());
    }

    /**
     * Returns the tag read before deletion, or null when it did not exist, in which case nothing
     * is deleted.
     */
    public ProjectTag deleteProjectTag(String partitionKey, ProjectTag.ProjectTagId id) {
        ProjectTag projectTag = projectsRepository.selectProjectTag(partitionKey, id);
        if (!Objects.isNull(projectTag)) {
            projectsRepository.deleteProjectTag(partitionKey, id);
        }
        return projectTag;
    }

    public ProjectTag selectProjectTag(String partitionKey, ProjectTag.ProjectTagId id) {
        return projectsRepository.selectProjectTag(partitionKey, id);
    }

    public List<ProjectTag> listProjectTag(ProjectMerged projectMerged) {
        return projectsRepository.listProjectTag(projectMerged.getPartitionKey(), projectMerged.getId());
    }

    /**
     * Tags in use within the project's exclusion scope; bootProjectFilter sends this list as
     * "tags".
     */
    public List<ProjectTag> listProjectTagUsed(ProjectMerged projectMerged) {
        return projectsRepository.listProjectTagUsed(projectMerged.getPartitionKey(), projectMerged.getId(), projectMerged.getExclusionId());
    }

    /** List bucket elements according to the selected filters
     * @param used True means only used, false non used, null used and non used are returned.
     * @param withNoDate True means only those with no date, otherwise they are returned regardless.
     * @param withNoAltitude True means only those with no altitude, otherwise they are returned regardless.
     * @return the grouped bucket elements as JstreeElementNode.
     * */
    @Transactional(readOnly = true)
    public List<JstreeElementNode> listBucketElementFilteredAndGrouped(ProjectMerged merged, Double offset,
            List<String> tagIds, boolean tagsAndOp,
            ProjectsRepository.ExclusionTarget exclusionTarget, String exclusionView, List<String> exclusionIds, boolean exclusionsAndOp,
            List<MimeGroupBucket> mimeGroupBuckets, String name, LocalDate dateFrom, LocalDate dateTo,
            Double altitudeFrom, Double altitudeTo, Boolean used, Boolean withNoDate, Boolean withNoAltitude,
            String analysisId,
            boolean storageShowAll, Map<BaseBucketElement.BucketElementId, Integer> countersMap) {
        // map: mime group > bucket folder > JstreeElementNode of bucket elements
        Map<String, JstreeElementNode> mimeGroupMap = new HashMap<>();
        // Filtered bucket elements grouped as mime group node → bucket nodes keyed by folder
        // within the group → element nodes in each bucket's "elements" data. The query applies
        // tags, exclusions, buckets, name and analysis id; the handler applies the range filter,
        // AND-mode tags and plain exclusions, online storage, the used counters and the no-date
        // and no-altitude flags, in that order.
        Map<String, Map<String, JstreeElementNode>> mimeGroupBucketMap = new HashMap<>();
        List<JstreeElementNode> elementNodes = new ArrayList<>();
        FilterAndOpUtils.FilterOptionTag filterTag = new FilterAndOpUtils.FilterOptionTag(tagIds, tagsAndOp);
        FilterAndOpUtils.FilterOptionExclusion filterExclusion = new FilterAndOpUtils.FilterOptionExclusion(exclusionIds, exclusionsAndOp);
        ItemCustomFilter customFilter = new ItemCustomFilter(dateFrom, dateTo, altitudeFrom, altitudeTo, offset);

        String analysisParam = PropertyUtil.nullIfEmpty(analysisId);
        // Exclusion map and downloaded set are loaded once before streaming.
        Map<BaseBucketElement.BucketElementId, List<ProjectCompany>> exclusionsMap = self().mapBucketElementExclusion(merged);
        Set<BaseBucketElement.BucketElementId> downloadedSet = self().bucketElementDownloadedSet(merged.getPartitionKey(), merged.getId());
        ResultHandler<BucketElement> resultHandler = context -> {
            BucketElement be = context.getResultObject();
            // Skip if custom filter is active and the bucket element does not fit in
            if (customFilter.notActive(be)) {
                return;
            }
            // skip without tags
            if (filterTag.andOpSkip(be.getTags())) {
                return;
            }
            // Exclusions are attached before the AND-mode check, which reads them from the
            // element.
            be.setExclusions(exclusionsMap.get(be.getId()));
            // This check applies only to the plain exclusion target.
            if (ProjectsRepository.ExclusionTarget.PLAIN.equals(exclusionTarget) && filterExclusion.andOpSkip(be.getExclusions())) {
                return;
            }
            // in online mode, unless all storage is shown, only downloaded elements are listed
            if (modeInfoService.isOnlineMode() && !storageShowAll && !downloadedSet.contains(be.getId())) {
                return;
            }
            // handle used set/counter
            if (used != null) {
                // With used=false, an element whose counter is above 0 is skipped; with used=true,
                // one with no counter is skipped. A counter of 0 passes both, so used=true with
                // counter 0 keeps the element, while used=false with counter 3 drops it.
                Integer counter = countersMap.get(be.getId());
                if (counter != null) {
                    if (counter > 0 && !used) {
                        return;
                    }
                } else if (used) {
                    return;
                }
            }
            // handle not set date
            if (withNoDate != null && withNoDate && beFunc.hasDate(be)) {
                return;
            }
            // handle not set altitude
            if (withNoAltitude != null && withNoAltitude && beFunc.hasAltitude(be, offset)) {
                return;
            }
            // create the mime group node and the bucket node if not yet in the maps,
            // then create the element node
            String groupKey = MimeTypes.typeGroupKeyOf(be.getMimeType());
            // The group node is built from mimeTypeService's group map on the first element of
            // that group and reused afterwards.
            JstreeElementNode mimeGroupNode = mimeGroupMap.get(groupKey);
            if (mimeGroupNode == null) {
                mimeGroupNode = JstreeElementNodeFactory.buildGroup((MimeGroup) mimeTypeService.getGroupMap().get(groupKey), null);
                mimeGroupMap.put(groupKey, mimeGroupNode);
                mimeGroupBucketMap.put(mimeGroupNode.getId(), new HashMap<>());
            }
            Map<String, JstreeElementNode> mimeGroupBucketElementMap = mimeGroupBucketMap.get(mimeGroupNode.getId());
            // Buckets are keyed by folder within one group, so two buckets sharing a folder share
            // one node.
            JstreeElementNode bucketNode = mimeGroupBucketElementMap.get(be.getBucket().getFolder());
            if (bucketNode == null) {
                bucketNode = JstreeElementNodeFactory.buildBucket(be, mimeGroupNode.getMimeGroup());
                mimeGroupBucketElementMap.put(be.getBucket().getFolder(), bucketNode);
            }
            @SuppressWarnings("unchecked")
            List<JstreeElementNode> elements = (List<JstreeElementNode>) bucketNode.getData("elements");
            // The element list is created in the bucket node's data on first use.
            if (elements == null) {
                elements = new ArrayList<>();
                bucketNode.addData("elements", elements);
            }
            JstreeElementNode elementNode = JstreeElementNodeFactory.buildBucketElement(be, mimeGroupNode.getMimeGroup());
            elementNodes.add(elementNode);
            elements.add(elementNode);
        };
        // Rows stream into the handler; the maps are complete only once this call returns.
        projectsRepository.listBucketElementFiltered(merged.getPartitionKey(), merged.getId(), filterTag.hasNoOptions(),
                filterTag.getOptionIds(), exclusionTarget, exclusionView, filterExclusion.hasNoOptions(),
                filterExclusion.getOptionIds(), mimeGroupBuckets, name,
                analysisParam, merged.getExclusionId(),
                resultHandler);
        // Each group node receives its bucket nodes as "buckets"; groups come out in HashMap
        // order, which is unspecified.
        return mimeGroupMap.values().stream()
                .map(mg -> {
                    mg.addData("buckets", mimeGroupBucketMap.get(mg.getMimeGroup().getKey()).values());
                    return mg;
                })
                .collect(Collectors.toList());
    }

    /** Creates list of tag-element items from every combination of element ids and tag ids. */
    public List<BucketElementTag> listOfBucketElementTag(List<BaseBucketElement.BucketElementId> beids, List<String> tagIds) {
        // Cartesian product: 2 element ids and 3 tag ids give 6 items.
        return beids.stream().flatMap(beId -> tagIds.stream().map(tagId -> BucketElementTag.of(beId, tagId))).collect(Collectors.toList());
    }











  /**
   * Adds and removes element tags in chunks, then returns each touched element read back with
   * exclusions. Inserts run before deletes, so a tag in both lists ends up removed. Null or empty
   * lists become empty ones so the id stream below can concatenate them.
   */
  public List<BucketElement> updateBucketElementTag(String partitionKey, String projectId,
                                                    List<BucketElementTag> tagsToAdd, List<BucketElementTag> tagsToDelete) {
    final ProjectElementService self = self();
    if (Objects.nonNull(tagsToAdd) && !tagsToAdd.isEmpty()) {
      BulkStatement.execute(tagsToAdd, chunck -> {
        projectsRepository.bulkInsertBucketElementTag(partitionKey, chunck);
      });
    } else {
      tagsToAdd = Collections.emptyList();
    }
    if (Objects.nonNull(tagsToDelete) && !tagsToDelete.isEmpty()) {
      BulkStatement.execute(tagsToDelete, chunck -> {
        projectsRepository.bulkDeleteBucketElementTag(partitionKey, projectId, chunck);
      });
    } else {
      tagsToDelete = Collections.emptyList();
    }
    // The method reference creates one TreeSet for the whole stream, so the filter keeps the first
    // occurrence of each id in its original order; this relies on the ids' natural ordering.
    List<BaseBucketElement.BucketElementId> beids = Stream
        .concat(tagsToAdd.stream(), tagsToDelete.stream()).map(bet -> {
          return BaseBucketElement.BucketElementId.with(bet.getProjectId(), bet.getBucketHash(),
              bet.getBucketElementHash());
        }).filter(new TreeSet<>()::add).collect(Collectors.toList());
    // Nothing touched means nothing to read back.
    if (beids.isEmpty()) {
      return Collections.emptyList();
    }
    List<BucketElement> bucketElements = self.listBucketElementByIds(partitionKey, projectId, beids);
    self.addBucketElementExclusionToBucketElements(
        localProjectCache.getProject(partitionKey, projectId), bucketElements);
    return bucketElements;
  }

  /**
   * Removes all tags of the given elements in chunks and returns them read back, without
   * exclusions.
   */
  public List<BucketElement> deleteBucketElementTagAll(String partitionKey, String projectId,
                                                       List<BaseBucketElement.BucketElementId> beids) {
    if (Objects.nonNull(beids) && !beids.isEmpty()) {
      BulkStatement.execute(beids, chunck -> {
        projectsRepository.bulkDeleteBucketElementTagAll(partitionKey, projectId, chunck);
      });
      return self().listBucketElementByIds(partitionKey, projectId, beids);
    }
    return Collections.emptyList();
  }

  /**
   * Stages the rows in a temporary table, merges the deletion, then runs the two symlink-related
   * delete statements, which read the staged rows and so must come before the drop in finally.
   */
  @Transactional
  public void deleteBucketElementExclusions(String partitionKey,
                                            List<BucketElementExclusion> exclusionsToDelete) {
    try {
      projectsRepository.declareBucketElementExclusionTempTable();
      BulkStatement.execute(exclusionsToDelete, chunck -> {
        projectsRepository.bulkInsertBucketElementExclusionTemp(partitionKey, chunck);
      });
      projectsRepository.mergeDeleteBucketElementExclusion();
      projectsRepository.deleteBucketElementExclusionForScanWithSymlink();
      projectsRepository.deleteBucketElementExclusionToSymlink();
    } finally {
      projectsRepository.dropBucketElementExclusionTempTable();
    }
  }

  /**
   * Mirror of the deletion: stage, merge, run the two symlink-related insert statements, drop the
   * table in finally.
   */
  @Transactional
  public void insertBucketElementExclusions(String partitionKey,
                                            List<BucketElementExclusion> exclusionsToAdd) {
    try {
      projectsRepository.declareBucketElementExclusionTempTable();
      BulkStatement.execute(exclusionsToAdd, chunck -> {
        projectsRepository.bulkInsertBucketElementExclusionTemp(partitionKey, chunck);
      });
      projectsRepository.mergeBucketElementExclusion();
      projectsRepository.insertBucketElementExclusionForScanWithSymlink();
      projectsRepository.insertBucketElementExclusionToSymlink();
    } finally {
      projectsRepository.dropBucketElementExclusionTempTable();
    }
  }

  /**
   * Result of an exclusion update; both lists default to immutable empty lists.
   */
  public static final class UpdateExclusionsResult {
    private List<BucketElement> bucketElements = Collections.emptyList();
    private List<ProjectHotspot> projectHotspots = Collections.emptyList();

    public List<BucketElement> getBucketElements() {
      return bucketElements;
    }

    public void setBucketElements(List<BucketElement> bucketElements) {
      this.bucketElements = bucketElements;
    }

    public List<ProjectHotspot> getProjectHotspots() {
      return projectHotspots;
    }

    public void setProjectHotspots(List<ProjectHotspot> projectHotspots) {
      this.projectHotspots = projectHotspots;
    }

    /**
     * True only when both elements and hotspots are present.
     */
    public boolean isMixed() {
      return !bucketElements.isEmpty() && !projectHotspots.isEmpty();
    }

    @Override
    public String toString() {
      // Prints under the name UpdateBucketElementExclusionsResult and skips null lists.
      return "UpdateBucketElementExclusionsResult ["
             + (bucketElements != null ? "bucketElements=" + bucketElements + ", " : "")
             + (projectHotspots != null ? "hotspots=" + projectHotspots : "") + "]";
    }
  }

  @Transactional
  public UpdateExclusionsResult updateBucketElementExclusion(String partitionKey, String projectId,
                                                              List<BucketElementExclusion> exclusionsToAdd,
                                                              List<BucketElementExclusion> exclusionsToDelete) {
    final ProjectElementService self = self();
    UpdateExclusionsResult result = new UpdateExclusionsResult();
    if (Objects.nonNull(exclusionsToDelete) && !exclusionsToDelete.isEmpty()) {
      self.deleteBucketElementExclusions(partitionKey, exclusionsToDelete);
    } else {
      exclusionsToDelete = Collections.emptyList();
    }
    if (Objects.nonNull(exclusionsToAdd) && !exclusionsToAdd.isEmpty()) {
      self.insertBucketElementExclusions(partitionKey, exclusionsToAdd);
    } else {
      exclusionsToAdd = Collections.emptyList();
    }
    // Same one-TreeSet filter as in updateBucketElementTag, keeping first occurrences in order.
    List<BaseBucketElement.BucketElementId> beids = Stream
        .concat(exclusionsToAdd.stream(), exclusionsToDelete.stream()).map(bet -> {
          return BaseBucketElement.BucketElementId.with(bet.getProjectId(), bet.getBucketHash(),
              bet.getBucketElementHash());
        }).filter(new TreeSet<>()::add).collect(Collectors.toList());
    if (!beids.isEmpty()) {
      List<BucketElement> bucketElements =
          self.listBucketElementByIds(partitionKey, projectId, beids);
      self.addBucketElementExclusionToBucketElements(
          localProjectCache.getProject(partitionKey, projectId), bucketElements);
      result.bucketElements = bucketElements;
    }
    return result;
  }

  /**
   * Removes all exclusions of the given elements in chunks and returns them read back.
   */
  public List<BucketElement> deleteBucketElementExclusionAll(String partitionKey, String projectId,
                                                             List<BaseBucketElement.BucketElementId> beids) {
    if (Objects.nonNull(beids) && !beids.isEmpty()) {
      BulkStatement.execute(beids, chunck -> {
        projectsRepository.bulkDeleteBucketElementExclusionAll(partitionKey, projectId, chunck);
      });
      return self().listBucketElementByIds(partitionKey, projectId, beids);
    }
    return Collections.emptyList();
  }

  /**
   * An empty id list returns early; otherwise the custom values are written in chunks and the
   * elements returned read back with exclusions.
   */
  public List<BucketElement> updateBucketElementCustom(String partitionKey, String projectId,
                                                       Custom custom,
                                                       List<BaseBucketElement.BucketElementId> beids) {
    if (beids.isEmpty()) {
      return Collections.emptyList();
    }
    final ProjectElementService self = self();
    // Sets the project id on each given id in place, so the caller's ids change too.
    beids.stream().forEach(beid -> beid.setProjectId(projectId));
    BulkStatement.execute(beids, chunck -> {
      projectsRepository.bulkUpdateBucketElementCustom(partitionKey, projectId, custom, chunck);
    });
    List<BucketElement> bucketElements = self.listBucketElementByIds(partitionKey, projectId, beids);
    self.addBucketElementExclusionToBucketElements(
        localProjectCache.getProject(partitionKey, projectId), bucketElements);
    return bucketElements;
  }

  /**
   * Deletes before adding, the opposite order to updateBucketElementTag, so a tag in both lists
   * ends up present. Returns the touched hotspots, deduplicated in first-seen order and read back
   * with exclusions.
   */
  public List<ProjectHotspot> updateProjectHotspotTag(String partitionKey, String projectId,
                                                      String exclusionId,
                                                      List<ProjectHotspotTag> tagsToAdd,
                                                      List<ProjectHotspotTag> tagsToDelete) {
    final ProjectElementService self = self();
    if (Objects.nonNull(tagsToDelete) && !tagsToDelete.isEmpty()) {

      BulkStatement.execute(tagsToDelete, chunck -> {
        projectsRepository.bulkDeleteProjectHotspotTagManager(partitionKey, projectId, chunck);
      });
    } else {
      tagsToDelete = Collections.emptyList();
    }
    if (Objects.nonNull(tagsToAdd) && !tagsToAdd.isEmpty()) {
      BulkStatement.execute(tagsToAdd, chunck -> {
        projectsRepository.bulkInsertProjectHotspotTagManager(partitionKey, chunck);
      });
    } else {
      tagsToAdd = Collections.emptyList();
    }
    // The one-TreeSet filter keeps the first occurrence of each hotspot id.
    List<String> hotspotIds = Stream.concat(tagsToAdd.stream(), tagsToDelete.stream())
        .map(pht -> pht.getId().getHotspotId()).filter(new TreeSet<>()::add).collect(Collectors.toList());
    if (hotspotIds.isEmpty()) {
      return Collections.emptyList();
    }
    List<ProjectHotspot> hotspots =
        self.listHotspotByIds(partitionKey, projectId, exclusionId, hotspotIds);
    self.addProjectHotspotExclusionToHotspots(
        localProjectCache.getProject(partitionKey, projectId), hotspots);
    return hotspots;
  }

  /**
   * Removes all tags of the given hotspots in chunks and returns them read back.
   */
  public List<ProjectHotspot> deleteProjectHotspotTagAll(String partitionKey, String projectId,
                                                         String exclusionId,
                                                         List<String> hotspotIds) {
    if (Objects.nonNull(hotspotIds) && !hotspotIds.isEmpty()) {
      BulkStatement.execute(hotspotIds, chunck -> {
        projectsRepository.bulkDeleteProjectHotspotTagAllManager(partitionKey, projectId, chunck);
      });
      return self().listHotspotByIds(partitionKey, projectId, exclusionId, hotspotIds);
    }
    return Collections.emptyList();
  }

  /**
   * Stages the rows in a temporary table and merges the deletion, dropping the table in finally.
   */
  @Transactional
  public void deleteProjectHotspotExclusions(String partitionKey, String projectId,
                                             List<ProjectHotspotExclusion> exclusionsToDelete) {
    try {
      projectsRepository.declareProjectHotspotExclusionTempTable();
      BulkStatement.execute(exclusionsToDelete, chunck -> {
        projectsRepository.bulkInsertProjectHotspotExclusionTemp(partitionKey, chunck);
      });
      projectsRepository.mergeDeleteProjectHotspotExclusion();
    } finally {
      projectsRepository.dropProjectHotspotExclusionTempTable();
    }
  }

  /**
   * Stages the rows in a temporary table and merges the insertion, dropping the table in finally.
   */
  @Transactional
  public void insertProjectHotspotExclusions(String partitionKey, String projectId,
                                             List<ProjectHotspotExclusion> exclusionsToAdd) {
    try {
      projectsRepository.declareProjectHotspotExclusionTempTable();
      BulkStatement.execute(exclusionsToAdd, chunck -> {
        projectsRepository.bulkInsertProjectHotspotExclusionTemp(partitionKey, chunck);
      });
      projectsRepository.mergeProjectHotspotExclusion();
    } finally {
      projectsRepository.dropProjectHotspotExclusionTempTable();
    }
  }

  /**
   * Deletes before inserting; touched hotspots are read back with a null exclusion id and returned
   * in projectHotspots, while bucketElements stays empty.
   */
  @Transactional
  public UpdateExclusionsResult updateProjectHotspotExclusion(String partitionKey, String projectId,
                                                               List<ProjectHotspotExclusion> exclusionsToAdd,
                                                               List<ProjectHotspotExclusion> exclusionsToDelete) {
    final ProjectElementService self = self();
    UpdateExclusionsResult result = new UpdateExclusionsResult();
    if (Objects.nonNull(exclusionsToDelete) && !exclusionsToDelete.isEmpty()) {
      self.deleteProjectHotspotExclusions(partitionKey, projectId, exclusionsToDelete);
    } else {
      exclusionsToDelete = Collections.emptyList();
    }
    if (Objects.nonNull(exclusionsToAdd) && !exclusionsToAdd.isEmpty()) {
      self.insertProjectHotspotExclusions(partitionKey, projectId, exclusionsToAdd);
    } else {
      exclusionsToAdd = Collections.emptyList();
    }
    // The one-TreeSet filter keeps the first occurrence of each hotspot id.
    List<String> hotspotIds = Stream.concat(exclusionsToAdd.stream(), exclusionsToDelete.stream())
        .map(pht -> pht.getHotspotId()).filter(new TreeSet<>()::add).collect(Collectors.toList());
    if (!hotspotIds.isEmpty()) {
      // here to update both hotspot by add and delete
      List<ProjectHotspot> hotspots =
          self.listHotspotByIds(partitionKey, projectId, null, hotspotIds);
      self.addProjectHotspotExclusionToHotspots(
          localProjectCache.getProject(partitionKey, projectId), hotspots);
      result.projectHotspots = hotspots;
    }
    return result;
  }

  /**
   * Removes all exclusions of the given hotspots in chunks and returns them read back with a null
   * exclusion id.
   */
  public List<ProjectHotspot> deleteProjectHotspotExclusionAll(String partitionKey,
                                                               String projectId,
                                                               List<String> hotspotIds) {
    if (Objects.nonNull(hotspotIds) && !hotspotIds.isEmpty()) {
      BulkStatement.execute(hotspotIds, chunck -> {
        projectsRepository.bulkDeleteProjectHotspotExclusionAll(partitionKey, projectId, chunck);
      });
      return self().listHotspotByIds(partitionKey, projectId, null, hotspotIds);
    }
    return Collections.emptyList();
  }

  /**
   * Convenience overload over all elements, not just the used ones.
   */
  @Transactional(readOnly = true)
  public Map<String, List<?>> listProjectCustomProperties(ProjectMerged projectMerged) {
    return self().listProjectCustomProperties(projectMerged, false);
  }

  /**
   * Distinct dates and altitudes over every project element, or with intree over the used ones
   * only; the project's altitude is the offset handed to the altitude reader.
   */
  @Transactional(readOnly = true)
  public Map<String, List<?>> listProjectCustomProperties(ProjectMerged projectMerged,
                                                          boolean intree) {
    Map<String, List<?>> properties = new HashMap<>();
    List<LocalDate> availableDates = new ArrayList<LocalDate>();
    Set<String> availableAltitudes = new HashSet<String>();
    final Double offset = projectMerged.getAltitude();
    ResultHandler<BucketElement> elementHandler = contex -> {
      BucketElement bucketElement = (BucketElement) contex.getResultObject();
      handleCustomDate(availableDates, beFunc.getDate(bucketElement));
      handleCustomAltitude(availableAltitudes, beFunc.getAltitude(bucketElement, offset));
    };
    if (intree) {
      projectsRepository.listBucketElementUsed(projectMerged.getPartitionKey(),
          projectMerged.getId(), projectMerged.getExclusionId(), elementHandler);
    } else {
      projectsRepository.listBucketElement(projectMerged.getPartitionKey(),
          BaseBucketElement.BucketElementId.with(projectMerged.getId()), projectMerged.getExclusionId(),
          elementHandler);
    }

    Collections.sort(availableDates);
    properties.put("dates", availableDates);
    properties.put("altitudes", convertCustomAltitudes(availableAltitudes));
    return properties;
  }

  /**
   * Collects into one map: "filter", "presets" of type P, "mimeGroups", "buckets", "tags",
   * "exclusions" only when exclusions can be handled, and "custom" limited to used elements.
   */
  public Map<String, Object> bootProjectFilter(ProjectMerged merged) {
    ProjectElementService self = self();
    Map<String, Object> bootData = new HashMap<>();
    bootData.put("filter", filterService.selectProjectFilter(merged.getAccountId(), merged.getId()));
    bootData.put("presets", presetService.listProjectPreset(merged.getAccountId(), merged.getId(), ProjectPreset.Type.P));
    bootData.put("mimeGroups", self.listMimeGroupProject(merged));
    bootData.put("buckets", self.listBucketProject(merged));
    bootData.put("tags", self.listProjectTagUsed(merged));
    if (merged.canHandleExclusion()) {
      bootData.put("exclusions", localProjectRepository.listProjectCompanyShareOwnerWithExclusion(
          merged.getPartitionKey(), merged.getId(), null));
    }
    bootData.put("custom", self.listProjectCustomProperties(merged, true));
    return bootData;
  }

  /**
   * Filter plus, when it names a preset, that preset under "preset".
   */
  public Map<String, Object> bootProjectFilterAdapter(ProjectMerged merged) {
    Map<String, Object> bootData = new HashMap<>();
    ProjectFilter projectFilter = filterService.selectProjectFilter(merged.getAccountId(), merged.getId());
    bootData.put("filter", projectFilter);
    if (projectFilter.getPresetId() != null) {
      ProjectPreset projectPreset = presetService.selectProjectPreset(merged.getAccountId(), merged.getId(), projectFilter.getPresetId());
      bootData.put("preset", projectPreset);
    }
    return bootData;
  }

  /**
   * Year-month-day pattern, used only to compare a date with the epoch literal.
   */
  private static final DateTimeFormatter CUSTOM_DATE_FORMATTER =
      DateTimeFormatter.ofPattern("yyyy-MM-dd");

  /**
   * Adds the element's date once; a date that formats as the Unix epoch day is ignored, and
   * List.contains makes each add a linear scan.
   */
  private void handleCustomDate(List<LocalDate> availableDates, Date date) {
    if (date!=null) {
      LocalDate ldate = TimeUtils.toLocalDate(date);
      String fdate = ldate.format(CUSTOM_DATE_FORMATTER);
      if (!"1970-01-01".equals(fdate)) {
        if (!availableDates.contains(ldate)) {
          availableDates.add(ldate);
        }
      }
    }
  }

  /**
   * Scales to a decimeter string so altitudes that give the same string count once in the set.
   */
  private void handleCustomAltitude(Set<String> availableAltitudes, Double altitude) {
    if (altitude!=null) {
      String scaled = Scale.DECIMETER.getScaledString(altitude.floatValue());
      availableAltitudes.add(scaled);
    }
  }

  /**
   * Parses the strings back and sorts them ascending, turning the unordered set into an ordered
   * list.
   */
  private List<Double> convertCustomAltitudes(Set<String> availableAltitudes) {
    return availableAltitudes.stream().map(Double::parseDouble).sorted().collect(Collectors.toList());
  }

  /**
   * Clears size, thumbnail, tiles and cubic data on the node's element, and for scans the markup
   * checksum and XML, before the node is built.
   */
  private void cleanBucketElement(ProjectElementNode node) {
    node.getBucketElement().setSize(null);
    node.getBucketElement().setThumbnail(null);
    node.getBucketElement().setTiles(null);
    node.getBucketElement().setCubic(null);
    if (MimeTypes.isScan(node.getBucketElement())) {
      node.getBucketElement().getTruview().setMarkupChecksum(null);
      node.getBucketElement().getTruview().setMarkupXml(null);
    }
  }

  /**
   * Called by Spring because the class implements ApplicationContextAware.
   */
  @Override
  public void setApplicationContext(ApplicationContext applicationContext)
      throws BeansException {
    this.applicationContext = applicationContext;
  }

  private ProjectElementService self() {
    return applicationContext.getBean(ProjectElementService.class);
  }

  /**
   * Runs the query through the repository and logs each row; any failure is logged with the query
   * text and not rethrown.
   */
  public void logQuery(String query) {
    try {
      projectsRepository.query(query, (ResultHandler) new LogResultHandler());
    } catch (Throwable t) {
      logger.error(query, t);
    }
  }

}
