/*
 * Declares the MyBatis mapper for project data: each method name is the id of a mapped statement,
 * and each @Param name is how that statement refers to the argument. Almost every call is scoped
 * by a partitionKey and usually a projectId, and most reads also take an exclusionId. Reads come
 * back as lists, as single objects, or row by row through a ResultHandler. Several operations are
 * split into calls where one call passes a list and the other calls take no arguments, so those
 * calls depend on what the earlier calls left behind in the same session.
 */
package co.melnoria.projects.repository;

import co.melnoria.projects.data.movement.DataType;
import co.melnoria.projects.domain.BaseBucketElement.BucketElementId;
import co.melnoria.projects.domain.BaseProjectElement;
import co.melnoria.projects.domain.BaseProjectElement.ProjectElementId;
import co.melnoria.projects.domain.BaseProjectElementHotspot;
import co.melnoria.projects.domain.BaseProjectElementHotspot.ProjectElementHotspotId;
import co.melnoria.projects.domain.BaseProjectHotspot;
import co.melnoria.projects.domain.Bucket;
import co.melnoria.projects.domain.Bucket.BucketId;
import co.melnoria.projects.domain.BucketElement;
import co.melnoria.projects.domain.BucketElementExclusion;
import co.melnoria.projects.domain.BucketElementPartitioned;
import co.melnoria.projects.domain.BucketElementTag;
import co.melnoria.projects.domain.Custom;
import co.melnoria.projects.domain.MimeGroup;
import co.melnoria.projects.domain.MimeGroupBucket;
import co.melnoria.projects.domain.MimeGroupNode;
import co.melnoria.projects.domain.MimeType;
import co.melnoria.projects.domain.Project;
import co.melnoria.projects.domain.ProjectElement;
import co.melnoria.projects.domain.ProjectElement3DId;
import co.melnoria.projects.domain.ProjectElement3DPosition;
import co.melnoria.projects.domain.ProjectElementHotspot;
import co.melnoria.projects.domain.ProjectElementNode;
import co.melnoria.projects.domain.ProjectFilter;
import co.melnoria.projects.domain.ProjectHotspot;
import co.melnoria.projects.domain.ProjectHotspot.ProjectHotspotId;
import co.melnoria.projects.domain.ProjectHotspotCoords;
import co.melnoria.projects.domain.ProjectHotspotExclusion;
import co.melnoria.projects.domain.ProjectHotspotLink;
import co.melnoria.projects.domain.ProjectHotspotLink.ProjectHotspotLinkId;
import co.melnoria.projects.domain.ProjectHotspotTag;
import co.melnoria.projects.domain.ProjectHotspotTag.ProjectHotspotTagId;
import co.melnoria.projects.domain.ProjectPreset;
import co.melnoria.projects.domain.ProjectTag;
import co.melnoria.projects.domain.ProjectTag.ProjectTagId;
import co.melnoria.projects.domain.ProjectVtSettings;
import java.io.Serializable;
import java.util.Collection;
import java.util.List;
import java.util.Map;
import org.apache.ibatis.annotations.Param;
import org.apache.ibatis.session.ResultHandler;
import org.springframework.stereotype.Repository;

@Repository
public interface ProjectsRepository {

	/** How the exclusion filter of a search applies: PLAIN = by exclusion (company) ids, VIEW = as seen by one company. */
	enum ExclusionTarget {
		/**
		 * Passed as exclusionTarget to the filtered searches. MyBatis binds an enum by its name by
		 * default, so renaming a constant changes the value the statements receive.
		 */
		PLAIN, VIEW
	}

	/**
	 * Holds pairs of scan uuids handed as a list to swapScansInsertTempTable; the other swapScans
	 * methods take no arguments, so this list is their only input.
	 */
	class SwapScans implements Serializable {
		private static final long serialVersionUID = 1L;
		private String fromUuid;
		private String toUuid;

		public String getFromUuid() {
			return fromUuid;
		}

		public void setFromUuid(String fromUuid) {
			this.fromUuid = fromUuid;
		}

		public String getToUuid() {
			return toUuid;
		}

		public void setToUuid(String toUuid) {
			this.toUuid = toUuid;
		}
	}

	void bulkDeleteBucketElementExclusionAll(@Param("partitionKey") String partitionKey, @Param("projectId") String projectId, @Param("chunk") List<BucketElementId> chunk);
	void bulkDeleteBucketElementTag(@Param("partitionKey") String partitionKey, @Param("projectId") String projectId, @Param("chunk") List<BucketElementTag> chunk);
	void bulkDeleteBucketElementTagAll(@Param("partitionKey") String partitionKey, @Param("projectId") String projectId, @Param("chunk") List<BucketElementId> chunk);
	void bulkDeleteProjectElement(@Param("partitionKey") String partitionKey, @Param("projectId") String projectId, @Param("chunk") List<String> chunk);
	void bulkDeleteProjectElementHotspots(@Param("partitionKey") String partitionKey, @Param("projectId") String projectId, @Param("ids") List<ProjectElementHotspotId> ids);
	void bulkDeleteProjectHotspot(@Param("partitionKey") String partitionKey, @Param("projectId") String projectId, @Param("ids") List<String> ids);
	/**
	 * Two deletion scopes: this method names individual coords ids of one hotspot, while the
	 * ByHotspotIds variant below names only hotspot ids across the project and no coords ids.
	 */
	void bulkDeleteProjectHotspotCoordsByCoordsIds(@Param("partitionKey") String partitionKey, @Param("projectId") String projectId, @Param("hotspotId") String hotspotId, @Param("coordsIds") List<String> coordsIds);
	void bulkDeleteProjectHotspotCoordsByHotspotIds(@Param("partitionKey") String partitionKey, @Param("projectId") String projectId, @Param("hotspotIds") List<String> hotspotIds);
	void bulkDeleteProjectHotspotExclusionAll(@Param("partitionKey") String partitionKey, @Param("projectId") String projectId, @Param("chunk") List<String> chunk);
	void bulkDeleteProjectHotspotExclusionByExclusionIds(@Param("partitionKey") String partitionKey, @Param("projectId") String projectId, @Param("hotspotId") String hotspotId, @Param("chunk") List<String> chunk);
	/**
	 * Hotspot tag deletes come in two shapes. This one takes one hotspotId with plain tag id
	 * strings, while the Manager variants take whole ProjectHotspotTag objects, each carrying its
	 * own project, hotspot and tag key, so one Manager call can span several hotspots.
	 */
	void bulkDeleteProjectHotspotTag(@Param("partitionKey") String partitionKey, @Param("projectId") String projectId, @Param("hotspotId") String hotspotId, @Param("chunk") List<String> chunk);
	void bulkDeleteProjectHotspotTagAllManager(@Param("partitionKey") String partitionKey, @Param("projectId") String projectId, @Param("chunk") List<String> chunk);
	void bulkDeleteProjectHotspotTagManager(@Param("partitionKey") String partitionKey, @Param("projectId") String projectId, @Param("chunk") List<ProjectHotspotTag> chunk);
	/**
	 * No projectId is passed, so any project scoping has to come from the elements in the list.
	 */
	void bulkInsertBucketElement(@Param("partitionKey") String partitionKey, @Param("newBucketElementList") List<BucketElement> newBucketElementList);
	/**
	 * declareBucketElementExclusionTempTable, mergeBucketElementExclusion,
	 * mergeDeleteBucketElementExclusion and dropBucketElementExclusionTempTable take no arguments,
	 * so the rows they act on can come only from their statements or from what this insert staged
	 * earlier in the same session.
	 */
	void bulkInsertBucketElementExclusionTemp(@Param("partitionKey") String partitionKey, @Param("chunk") List<BucketElementExclusion> chunk);
	void bulkInsertBucketElementTag(@Param("partitionKey") String partitionKey, @Param("chunk") List<BucketElementTag> chunk);
	void bulkInsertProjectElement(@Param("partitionKey") String partitionKey, @Param("chunk") List<ProjectElement> chunk);
	void bulkInsertProjectHotspotCoords(@Param("partitionKey") String partitionKey, @Param("list") List<ProjectHotspotCoords> list);
	void bulkInsertProjectHotspotExclusion(@Param("partitionKey") String partitionKey, @Param("chunk") List<ProjectHotspotExclusion> chunk);
	/**
	 * Stages hotspot exclusions for the parameterless declare, merge, mergeDelete and drop
	 * ProjectHotspotExclusion calls, in the same way as the bucket element Temp insert above.
	 */
	void bulkInsertProjectHotspotExclusionTemp(@Param("partitionKey") String partitionKey, @Param("chunk") List<ProjectHotspotExclusion> chunk);
	/**
	 * Inserts bare keys, so no ProjectTag data travels with them;
	 * bulkInsertProjectHotspotTagManager takes full ProjectHotspotTag objects instead.
	 */
	void bulkInsertProjectHotspotTag(@Param("partitionKey") String partitionKey, @Param("chunk") List<ProjectHotspotTagId> chunk);
	void bulkInsertProjectHotspotTagManager(@Param("partitionKey") String partitionKey, @Param("chunk") List<ProjectHotspotTag> chunk);
	void bulkInsertProjectPreset(@Param("partitionKey") String partitionKey, @Param("presets") List<ProjectPreset> presets);
	/**
	 * Applies one Custom value to every element id in the chunk.
	 */
	void bulkUpdateBucketElementCustom(@Param("partitionKey") String partitionKey, @Param("projectId") String projectId, @Param("custom") Custom custom, @Param("chunk") List<BucketElementId> chunk);
	/**
	 * Rows reach the handler one at a time as maps from column label to value. The keys are
	 * whatever labels the statement selects, so a caller must read them by exactly those labels.
	 */
	void countBucketElementInTree(@Param("partitionKey") String partitionKey, @Param("projectId") String projectId, @Param("exclusionId") String exclusionId, ResultHandler<Map<String,Object>> handler);
	void countBucketElementUsed(@Param("partitionKey") String partitionKey, @Param("projectId") String projectId, @Param("exclusionId") String exclusionId, ResultHandler<Map<String,Object>> handler);
	void declareBucketElementExclusionTempTable();
	void declareProjectHotspotExclusionTempTable();
	void deleteBucketElement(@Param("partitionKey") String partitionKey, @Param("id") BucketElementId id);
	/**
	 * These two pairs take no arguments at all, so their scope is fixed by the statements or by
	 * staged rows, not by a partition or project passed in.
	 */
	void deleteBucketElementExclusionForScanWithSymlink();
	void deleteBucketElementExclusionToSymlink();
	/**
	 * Takes the whole project scope, while the truncate methods below each take one table's worth
	 * of work for a project or, in the ByPartitionKey forms, for a whole partition.
	 */
	void deleteProject(@Param("partitionKey") String partitionKey, @Param("projectId") String projectId);
	void deleteProjectElementHotspot(@Param("partitionKey") String partitionKey, @Param("id") ProjectElementHotspotId id);
	void deleteProjectElementHotspotByElementUuidAndHotspotIds(@Param("partitionKey") String partitionKey, @Param("projectId") String projectId, @Param("elementUuid") String elementUuid, @Param("ids") List<String> ids);
	void deleteProjectFilter(@Param("partitionKey") String partitionKey, @Param("projectId") String projectId);
	void deleteProjectHotspot(@Param("partitionKey") String partitionKey, @Param("id") ProjectHotspotId id);
	void deleteProjectHotspotCoords(@Param("partitionKey") String partitionKey, @Param("projectId") String projectId, @Param("hotspotId") String hotspotId, @Param("coordsId") String coordsId);
	void deleteProjectHotspotLink(@Param("partitionKey") String partitionKey, @Param("id") ProjectHotspotLinkId id);
	/**
	 * Works on the links between one hotspot and several elements in one call, whereas
	 * deleteProjectHotspotLink takes a single link by its full four-part key.
	 */
	void deleteProjectHotspotLinkMultiple(@Param("partitionKey") String partitionKey, @Param("projectId") String projectId, @Param("hotspotId") String hotspotId, @Param("beIds") List<BucketElementId> beIds);
	void deleteProjectPreset(@Param("partitionKey") String partitionKey, @Param("projectId") String projectId, @Param("id") String id);
	void deleteProjectTag(@Param("partitionKey") String partitionKey, @Param("id") ProjectTagId id);
	void deleteProjectVtSettings(@Param("partitionKey") String partitionKey, @Param("projectId") String projectId);
	void dropBucketElementExclusionTempTable();
	void dropProjectHotspotExclusionTempTable();
	void exchangeProjectElement(@Param("partitionKey") String partitionKey, @Param("tobeUpdate") ProjectElement tobeUpdate);
	/**
	 * The exists methods return a primitive boolean, so their statement must yield exactly one
	 * value, because MyBatis throws when a primitive return would receive null. ignoreCase is
	 * passed through to the statement as a plain flag.
	 */
	boolean existsBucket(@Param("partitionKey") String partitionKey, @Param("id") BucketId id, @Param("ignoreCase") boolean ignoreCase);
	boolean existsBucketElement(@Param("partitionKey") String partitionKey, @Param("id") BucketElementId id, @Param("exclusionId") String exclusionId, @Param("ignoreCase") boolean ignoreCase);
	/**
	 * Unlike existsBucketElement above, these two local checks take no exclusionId.
	 */
	boolean existsLocalBucketElementExclusion(@Param("partitionKey") String partitionKey, @Param("projectId") String projectId, @Param("bucketHash") String bucketHash, @Param("hash") String hash);
	boolean existsLocalProjectHotspotExclusion(@Param("partitionKey") String partitionKey, @Param("projectId") String projectId, @Param("hotspotId") String hotspotId);
	boolean existsProjectElementPlaceholderByName(@Param("partitionKey") String partitionKey, @Param("projectId") String projectId, @Param("uuid") String uuid, @Param("newName") String newName);
	boolean existsProjectHotspotCoords(@Param("partitionKey") String partitionKey, @Param("projectId") String projectId, @Param("hotspotId") String hotspotId, @Param("coordsId") String coordsId);
	boolean existsUnlocatedNodes(@Param("partitionKey") String partitionKey, @Param("id") ProjectElementId id, @Param("exclusionId") String exclusionId);
	boolean hasUnpublishedChanges(@Param("partitionKey") String partitionKey, @Param("projectId") String projectId);
	void insertBucket(@Param("partitionKey") String partitionKey, @Param("newBucket") Bucket newBucket);
	/**
	 * Single-row counterpart of bulkInsertBucketElement; the element is bound as newBucketElement,
	 * not as a list.
	 */
	void insertBucketElement(@Param("partitionKey") String partitionKey, @Param("newBucketElement") BucketElement newBucketElement);
	void insertBucketElementExclusionForScanWithSymlink();
	void insertBucketElementExclusionToSymlink();
	void insertProjectElementHotspot(@Param("partitionKey") String partitionKey, @Param("elementHotspot") BaseProjectElementHotspot elementHotspot);
	void insertProjectFilter(@Param("partitionKey") String partitionKey, @Param("filter") ProjectFilter filter);
	void insertProjectHotspot(@Param("partitionKey") String partitionKey, @Param("hotspot") ProjectHotspot hotspot);
	void insertProjectHotspotCoords(@Param("partitionKey") String partitionKey, @Param("hotspotCoords") ProjectHotspotCoords hotspotCoords);
	void insertProjectHotspotLinkMultiple(@Param("partitionKey") String partitionKey, @Param("list") List<ProjectHotspotLink> list);
	void insertProjectPreset(@Param("partitionKey") String partitionKey, @Param("projectPreset") ProjectPreset projectPreset);
	void insertProjectTag(@Param("partitionKey") String partitionKey, @Param("projectTag") ProjectTag projectTag);
	void insertProjectVtSettings(@Param("partitionKey") String partitionKey, @Param("settings") ProjectVtSettings settings);
	/**
	 * Returns a primitive boolean, so, as with the exists methods, the statement must always yield
	 * a value.
	 */
	boolean isBucketEmpty(@Param("partitionKey") String partitionKey, @Param("id") BucketId id, @Param("exclusionId") String exclusionId);
	List<BaseProjectElementHotspot> listBaseProjectElementHotspotByElementId(@Param("partitionKey") String partitionKey, @Param("elementId") ProjectElementId elementId, @Param("exclusionId") String exclusionId);
	List<BaseProjectElementHotspot> listBaseProjectElementHotspotByElementUuidAndHotspotIds(@Param("partitionKey") String partitionKey, @Param("projectId") String projectId, @Param("elementUuid") String elementUuid, @Param("hotspotIds") List<String> hotspotIds, @Param("exclusionId") String exclusionId);
	List<BaseProjectElementHotspot> listBaseProjectElementHotspotByHotspotId(@Param("partitionKey") String partitionKey, @Param("projectId") String projectId, @Param("hotspotId") String hotspotId, @Param("exclusionId") String exclusionId);
	/**
	 * In this overload pair the list form collects every row, while the handler form passes each
	 * row to handler.handleResult without building a list and returns nothing. The handler can end
	 * the read early through ResultContext.stop().
	 */
	List<BucketElement> listBucketElement(@Param("partitionKey") String partitionKey, @Param("filterId") BucketElementId filterId, @Param("exclusionId") String exclusionId);
	void listBucketElement(@Param("partitionKey") String partitionKey, @Param("filterId") BucketElementId filterId, @Param("exclusionId") String exclusionId, ResultHandler<BucketElement> handler);
	List<BucketElement> listBucketElementByBucketAndNameAndMimeType(@Param("partitionKey") String partitionKey, @Param("projectId") String projectId, @Param("bucketHash") String bucketHash, @Param("name") String name, @Param("mimeTypes") List<String> mimeTypes, @Param("exclusionId") String exclusionId);
	void listBucketElementByIds(@Param("partitionKey") String partitionKey, @Param("projectId") String projectId, @Param("ids") List<BucketElementId> ids, ResultHandler<BucketElement> handler);
	List<BucketElement> listBucketElementByIds(@Param("partitionKey") String partitionKey, @Param("projectId") String projectId, @Param("ids") List<BucketElementId> ids);
	List<BucketElement> listBucketElementByMimeType(@Param("partitionKey") String partitionKey, @Param("projectId") String projectId, @Param("mimeType") String mimeType, @Param("exclusionId") String exclusionId);
	/**
	 * The only read here without a partitionKey or projectId, so it narrows by scan uuid alone and
	 * returns BucketElementPartitioned rather than BucketElement.
	 */
	List<BucketElementPartitioned> listBucketElementByScanId(@Param("scanUuid") String scanUuid);
	List<BucketElementExclusion> listBucketElementExclusion(@Param("partitionKey") String partitionKey, @Param("projectId") String projectId);
	List<BucketElementExclusion> listBucketElementExclusionByBucketElementIds(@Param("partitionKey") String partitionKey, @Param("projectId") String projectId, @Param("ids") List<BucketElementId> ids);
	List<BucketElementExclusion> listBucketElementExclusionByExclusionIds(@Param("partitionKey") String partitionKey, @Param("projectId") String projectId, @Param("companyIds") List<String> companyIds);
	/**
	 * Each filter arrives as a boolean travelling apart from its collection (notags with tags,
	 * noexclusions with exclusions), so the caller must set the two consistently, because an empty
	 * or null collection alone does not say which was meant. There is no list overload, so results
	 * come only through the handler.
	 */
	void listBucketElementFiltered(@Param("partitionKey") String partitionKey, @Param("projectId") String projectId, @Param("notags") boolean notags, @Param("tags") Collection<String> tags, @Param("exclusionTarget") ExclusionTarget exclusionTarget, @Param("exclusionView") String exclusionView, @Param("noexclusions") boolean noexclusions, @Param("exclusions") Collection<String> exclusions, @Param("mimeGroupBuckets") List<MimeGroupBucket> mimeGroupBuckets, @Param("name") String name, @Param("analysisId") String analysisId, @Param("exclusionId") String exclusionId, ResultHandler<BucketElement> handler);
	List<BucketElementId> listBucketElementIdAll(@Param("partitionKey") String partitionKey, @Param("projectId") String projectId, @Param("exclusionId") String exclusionId);
	List<BucketElement> listBucketElementMicroWithBucket(@Param("partitionKey") String partitionKey, @Param("projectId") String projectId, @Param("bucketHash") String bucketHash, @Param("exclusionId") String exclusionId);
	List<BucketElement> listBucketElementMicroWithTagsByIds(@Param("partitionKey") String partitionKey, @Param("projectId") String projectId, @Param("beIds") List<BucketElementId> beIds);
	List<BucketElement> listBucketElementNotUsed(@Param("partitionKey") String partitionKey, @Param("projectId") String projectId, @Param("exclusionId") String exclusionId);
	void listBucketElementNotUsed(@Param("partitionKey") String partitionKey, @Param("projectId") String projectId, @Param("exclusionId") String exclusionId, ResultHandler<BucketElement> handler);
	List<BucketElement> listBucketElementSymlinked(@Param("partitionKey") String partitionKey, @Param("projectId") String projectId, @Param("exclusionId") String exclusionId);
	void listBucketElementUsed(@Param("partitionKey") String partitionKey, @Param("projectId") String projectId, @Param("exclusionId") String exclusionId, ResultHandler<BucketElement> elementHandler);
	List<Bucket> listBucketsAvailable(@Param("partitionKey") String partitionKey, @Param("projectId") String projectId, @Param("exclusionId") String exclusionId);
	List<Bucket> listBucketsProject(@Param("partitionKey") String partitionKey, @Param("projectId") String projectId, @Param("exclusionId") String exclusionId);
	/**
	 * Takes only a partitionKey, so it streams every project the statement returns for that
	 * partition.
	 */
	void listLocalProjects(@Param("partitionKey") String partitionKey, ResultHandler<Project> handler);
	List<BucketElement> listMimeGroupBucketElement(@Param("partitionKey") String partitionKey, @Param("projectId") String projectId, @Param("bucketHash") String bucketHash, @Param("groupKey") String groupKey, @Param("analysisId") String analysisId, @Param("exclusionId") String exclusionId);
	List<MimeGroupBucket> listMimeGroupBuckets(@Param("partitionKey") String partitionKey, @Param("projectId") String projectId, @Param("type") Bucket.Type type, @Param("analysisId") String analysisId, @Param("exclusionId") String exclusionId);
	List<MimeGroup> listMimeGroupElement(@Param("partitionKey") String partitionKey, @Param("projectId") String projectId, @Param("exclusionId") String exclusionId);
	void listMimeGroupNodeStatistics(@Param("partitionKey") String partitionKey, @Param("projectId") String projectId, @Param("parentUuid") String parentUuid, @Param("exclusionId") String exclusionId, ResultHandler<MimeGroupNode> handler);
	List<MimeGroup> listMimeGroupProject(@Param("partitionKey") String partitionKey, @Param("projectId") String projectId, @Param("exclusionId") String exclusionId);
	List<MimeType> listMimeTypeProject(@Param("partitionKey") String partitionKey, @Param("projectId") String projectId, @Param("exclusionId") String exclusionId);
	List<String> listPositionedHotspotId(@Param("partitionKey") String partitionKey, @Param("projectId") String projectId, @Param("exclusionId") String exclusionId);
	List<ProjectElementHotspot> listProjectElementHotspotByElementHotspotIds(@Param("partitionKey") String partitionKey, @Param("projectId") String projectId, @Param("elementUuid") String elementUuid, @Param("uuids") List<String> uuids, @Param("exclusionId") String exclusionId);
	List<ProjectElementHotspot> listProjectElementHotspotByElementId(@Param("partitionKey") String partitionKey, @Param("elementId") ProjectElementId elementId, @Param("exclusionId") String exclusionId);
	/**
	 * onlyLevel is a boxed Boolean, so null can be passed and reaches the statement as null, which
	 * is distinct from false.
	 */
	void listProjectElementNode(@Param("partitionKey") String partitionKey, @Param("parentId") ProjectElementId parentId, @Param("onlyLevel") Boolean onlyLevel, @Param("exclusionId") String exclusionId, ResultHandler<ProjectElementNode> handler);
	List<ProjectElementNode> listProjectElementNode(@Param("partitionKey") String partitionKey, @Param("parentId") ProjectElementId parentId, @Param("onlyLevel") Boolean onlyLevel, @Param("exclusionId") String exclusionId);
	List<ProjectElementNode> listProjectElementNodeByBucketElementId(@Param("partitionKey") String partitionKey, @Param("beid") BucketElementId beid);
	void listProjectElementNodeByHotspotId(@Param("partitionKey") String partitionKey, @Param("projectId") String projectId, @Param("hotspotId") String hotspotId, @Param("exclusionId") String exclusionId, ResultHandler<ProjectElementNode> handler);
	List<ProjectElementNode> listProjectElementNodeByIds(@Param("partitionKey") String partitionKey, @Param("projectId") String projectId, @Param("uuids") List<String> uuids);
	/**
	 * Takes the same filter parameters as listBucketElementFiltered plus parentUuid. Here the
	 * bucket filter is named buckets, while there it is named mimeGroupBuckets.
	 */
	void listProjectElementNodeFiltered(@Param("partitionKey") String partitionKey, @Param("projectId") String projectId, @Param("parentUuid") String parentUuid, @Param("notags") boolean notags, @Param("tags") Collection<String> tags, @Param("exclusionTarget") ExclusionTarget exclusionTarget, @Param("exclusionView") String exclusionView, @Param("noexclusions") boolean noexclusions, @Param("exclusions") Collection<String> exclusions, @Param("buckets") List<MimeGroupBucket> buckets, @Param("name") String name, @Param("exclusionId") String exclusionId, ResultHandler<ProjectElementNode> handler);
	void listProjectElementTree(@Param("partitionKey") String partitionKey, @Param("parentId") ProjectElementId parentId, @Param("onlyLevel") Boolean onlyLevel, @Param("exclusionId") String exclusionId, ResultHandler<ProjectElementNode> handler);
	List<ProjectHotspot> listProjectHotspotByIds(@Param("partitionKey") String partitionKey, @Param("projectId") String projectId, @Param("hotspotIds") List<String> hotspotIds, @Param("exclusionId") String exclusionId);
	List<ProjectHotspotCoords> listProjectHotspotCoords(@Param("partitionKey") String partitionKey, @Param("projectId") String projectId, @Param("hotspotId") String hotspotId);
	List<ProjectHotspotExclusion> listProjectHotspotExclusion(@Param("partitionKey") String partitionKey, @Param("projectId") String projectId);
	List<ProjectHotspotExclusion> listProjectHotspotExclusionByExclusionIds(@Param("partitionKey") String partitionKey, @Param("projectId") String projectId, @Param("companyIds") List<String> companyIds);
	List<ProjectHotspotExclusion> listProjectHotspotExclusionByHotspotIds(@Param("partitionKey") String partitionKey, @Param("projectId") String projectId, @Param("hotspotIds") List<String> hotspotIds);
	/**
	 * The hotspot form of the filtered searches adds title and updateType and has no bucket or
	 * mime filter.
	 */
	void listProjectHotspotFiltered(@Param("partitionKey") String partitionKey, @Param("projectId") String projectId, @Param("notags") boolean notags, @Param("tags") Collection<String> tags, @Param("exclusionTarget") ExclusionTarget exclusionTarget, @Param("exclusionView") String exclusionView, @Param("noexclusions") boolean noexclusions, @Param("exclusions") Collection<String> exclusions, @Param("title") String title, @Param("updateType") BaseProjectHotspot.UpdateType updateType, @Param("exclusionId") String exclusionId, ResultHandler<ProjectHotspot> handler);
	List<ProjectHotspotLink> listProjectHotspotLink(@Param("partitionKey") String partitionKey, @Param("projectId") String projectId, @Param("exclusionId") String exclusionId);
	List<ProjectHotspotLink> listProjectHotspotLinkByHotspotId(@Param("partitionKey") String partitionKey, @Param("hotspotId") ProjectHotspotId hotspotId, @Param("exclusionId") String exclusionId);
	List<ProjectHotspotTag> listProjectHotspotTag(@Param("partitionKey") String partitionKey, @Param("projectId") String projectId);
	List<ProjectHotspotTag> listProjectHotspotTagByHotspotId(@Param("partitionKey") String partitionKey, @Param("hotspotId") ProjectHotspotId hotspotId);
	List<ProjectHotspotTag> listProjectHotspotTagByIds(@Param("partitionKey") String partitionKey, @Param("hotspotId") ProjectHotspotId hotspotId, @Param("tagIds") List<String> tagIds, @Param("exclusionId") String exclusionId);
	/**
	 * type accepts the single ProjectPreset.Type value P, or null.
	 */
	List<ProjectPreset> listProjectPreset(@Param("partitionKey") String partitionKey, @Param("projectId") String projectId, @Param("type") ProjectPreset.Type type);
	List<ProjectTag> listProjectTag(@Param("partitionKey") String partitionKey, @Param("projectId") String projectId);
	List<ProjectTag> listProjectTagUsed(@Param("partitionKey") String partitionKey, @Param("projectId") String projectId, @Param("exclusionId") String exclusionId);
	List<String> listRecursiveProjectElementId(@Param("partitionKey") String partitionKey, @Param("projectId") String projectId, @Param("uuids") List<String> uuids, @Param("exclusionId") String exclusionId);
	void mergeBucketElementExclusion();
	void mergeDeleteBucketElementExclusion();
	void mergeDeleteProjectHotspotExclusion();
	void mergeProjectHotspotExclusion();
	void moveProjectElement(@Param("partitionKey") String partitionKey, @Param("ped") ProjectElement ped);
	/**
	 * Moving is split into four calls: moveProjectElementsDeclareTemp,
	 * moveProjectElementsInsertTemp with the elements, moveProjectElements and
	 * moveProjectElementsDropTemp. Only the insert carries data, so the other three act on what it
	 * staged and depend on running around it in the same session.
	 */
	void moveProjectElements();
	void moveProjectElementsDeclareTemp();
	void moveProjectElementsDropTemp();
	void moveProjectElementsInsertTemp(@Param("partitionKey") String partitionKey, @Param("projectElements") List<BaseProjectElement> projectElements);
	/**
	 * Placeholders follow the same staged pattern: placeholderInsertTempTable is the only data
	 * carrier for placeholderMergeProjectElementTemp, and the swap set works the same way through
	 * placeholderSwapInsertTempTable and placeholderSwapProjectElementTemp.
	 */
	void placeholderDeclareTempTable();
	void placeholderDropTempTable();
	void placeholderInsertTempTable(@Param("partitionKey") String partitionKey, @Param("chunk") List<ProjectElement> chunk);
	void placeholderMergeProjectElementTemp();
	void placeholderSwapDeclareTempTable();
	void placeholderSwapDropTempTable();
	void placeholderSwapInsertTempTable(@Param("partitionKey") String partitionKey, @Param("elements") List<BaseProjectElement> elements);
	void placeholderSwapProjectElementTemp();
	void publishProject(@Param("partitionKey") String partitionKey, @Param("project") Project project);
	void query(@Param("query") String query, ResultHandler<?> handler);
	/**
	 * Relocation follows the same staged pattern: relocateProjectElementHotspotInsertTemp carries
	 * the element hotspots, and relocateProjectElementHotspot takes no arguments.
	 */
	void relocateProjectElementHotspot();
	void relocateProjectElementHotspotDeclareTemp();
	void relocateProjectElementHotspotDropTemp();
	void relocateProjectElementHotspotInsertTemp(@Param("partitionKey") String partitionKey, @Param("baseElementHotspots") List<BaseProjectElementHotspot> baseElementHotspots);
	/**
	 * Element rename helpers come as delete and insert pairs per table (exclusion, tag, hotspot
	 * link). Only the insert is given both newId and oldId, so it is the one call that can carry
	 * data from the old id over to the new id.
	 */
	void renameDeleteBucketElementExclusion(@Param("partitionKey") String partitionKey, @Param("oldId") BucketElementId oldId);
	void renameDeleteBucketElementTag(@Param("partitionKey") String partitionKey, @Param("oldId") BucketElementId oldId);
	void renameDeleteProjectHotspotLink(@Param("partitionKey") String partitionKey, @Param("oldId") BucketElementId oldId);
	/**
	 * These are folder versions of the same pairs: they work per bucket, taking old and new
	 * BucketId plus the hashes of the elements inside, instead of one element id.
	 */
	void renameFolderDeleteBucketElementExclusion(@Param("partitionKey") String partitionKey, @Param("oldBucketId") BucketId oldBucketId, @Param("bucketElementHashes") List<String> bucketElementHashes);
	void renameFolderDeleteBucketElementTag(@Param("partitionKey") String partitionKey, @Param("oldBucketId") BucketId oldBucketId, @Param("bucketElementHashes") List<String> bucketElementHashes);
	void renameFolderDeleteOldBucketElement(@Param("partitionKey") String partitionKey, @Param("projectId") String projectId, @Param("oldBucketHash") String oldBucketHash, @Param("bucketElementHashes") List<String> bucketElementHashes);
	void renameFolderDeleteProjectHotspotLink(@Param("partitionKey") String partitionKey, @Param("oldBucketId") BucketId oldBucketId, @Param("bucketElementHashes") List<String> bucketElementHashes);
	void renameFolderInsertBucketElementExclusion(@Param("partitionKey") String partitionKey, @Param("newBucketId") BucketId newBucketId, @Param("oldBucketId") BucketId oldBucketId, @Param("bucketElementHashes") List<String> bucketElementHashes);
	void renameFolderInsertBucketElementTag(@Param("partitionKey") String partitionKey, @Param("newBucketId") BucketId newBucketId, @Param("oldBucketId") BucketId oldBucketId, @Param("bucketElementHashes") List<String> bucketElementHashes);
	void renameFolderInsertProjectHotspotLink(@Param("partitionKey") String partitionKey, @Param("newBucketId") BucketId newBucketId, @Param("oldBucketId") BucketId oldBucketId, @Param("bucketElementHashes") List<String> bucketElementHashes);
	void renameFolderResetBucketElementSymlink(@Param("partitionKey") String partitionKey, @Param("oldBucketId") BucketId oldBucketId, @Param("bucketElementHashes") List<String> bucketElementHashes);
	/**
	 * Takes the scan bucket hash with separate pano and scan mime type lists, so the statement can
	 * tell the two kinds of element apart.
	 */
	void renameFolderUpdateBucketElementScanSymlink(@Param("partitionKey") String partitionKey, @Param("newBucketId") BucketId newBucketId, @Param("scanBucketHash") String scanBucketHash, @Param("panoMimeTypes") List<String> panoMimeTypes, @Param("scanMimeTypes") List<String> scanMimeTypes, @Param("bucketElementHashes") List<String> bucketElementHashes);
	void renameFolderUpdateProjectElement(@Param("partitionKey") String partitionKey, @Param("newBucketId") BucketId newBucketId, @Param("oldBucketId") BucketId oldBucketId);
	void renameInsertBucketElementExclusion(@Param("partitionKey") String partitionKey, @Param("newId") BucketElementId newId, @Param("oldId") BucketElementId oldId);
	void renameInsertBucketElementTag(@Param("partitionKey") String partitionKey, @Param("newId") BucketElementId newId, @Param("oldId") BucketElementId oldId);
	void renameInsertProjectHotspotLink(@Param("partitionKey") String partitionKey, @Param("newId") BucketElementId newId, @Param("oldId") BucketElementId oldId);
	/**
	 * Renaming runs on a staged list: the declare call, then renameProjectElementInsertTempTable
	 * with renameElements, then the duplicate listing and merge calls, then the drop. Apart from
	 * partitionKey and projectId, only the insert carries data, and the duplicate listing is the
	 * only call that returns a result, as strings.
	 */
	void renameProjectElementDeclareTempTable();
	void renameProjectElementDropTempTable();
	void renameProjectElementInsertTempTable(@Param("partitionKey") String partitionKey, @Param("renameElements") List<ProjectElement> renameElements);
	List<String> renameProjectElementListDuplicatePlaceholders(@Param("partitionKey") String partitionKey, @Param("projectId") String projectId);
	void renameProjectElementMergeTempTable();
	void renameProjectHotspot(@Param("partitionKey") String partitionKey, @Param("hotspot") ProjectHotspot hotspot);
	void renameResetBucketElementSymlink(@Param("partitionKey") String partitionKey, @Param("id") BucketElementId id);
	void renameUpdateBucketElementScanSymlink(@Param("partitionKey") String partitionKey, @Param("scanId") BucketElementId scanId, @Param("newId") BucketElementId newId, @Param("mimeTypes") List<String> mimeTypes);
	void renameUpdateProjectElement(@Param("partitionKey") String partitionKey, @Param("newId") BucketElementId newId, @Param("oldId") BucketElementId oldId, @Param("newName") String newName);
	void renameUpdateProjectElementName(@Param("partitionKey") String partitionKey, @Param("projectElementId") ProjectElementId projectElementId, @Param("newName") String newName);
	/**
	 * Filters buckets and mime groups by plain string lists, unlike listBucketElementFiltered,
	 * which takes MimeGroupBucket objects; results come only through the handler.
	 */
	void searchBucketElement(@Param("partitionKey") String partitionKey, @Param("projectId") String projectId, @Param("notags") boolean notags, @Param("tags") Collection<String> tags, @Param("exclusionTarget") ExclusionTarget exclusionTarget, @Param("exclusionView") String exclusionView, @Param("noexclusions") boolean noexclusions, @Param("exclusions") Collection<String> exclusions, @Param("buckets") List<String> buckets, @Param("mimeGroups") List<String> mimeGroups, @Param("name") String name, @Param("analysisId") String analysisId, @Param("exclusionId") String exclusionId, ResultHandler<BucketElement> handler);
	/**
	 * Takes the same filters as searchBucketElement plus hotspotId, but has no analysisId.
	 */
	void searchBucketElementHotspotLink(@Param("partitionKey") String partitionKey, @Param("projectId") String projectId, @Param("hotspotId") String hotspotId, @Param("notags") boolean notags, @Param("tags") Collection<String> tags, @Param("exclusionTarget") ExclusionTarget exclusionTarget, @Param("exclusionView") String exclusionView, @Param("noexclusions") boolean noexclusions, @Param("exclusions") Collection<String> exclusions, @Param("buckets") List<String> buckets, @Param("mimeGroups") List<String> mimeGroups, @Param("name") String name, @Param("exclusionId") String exclusionId, ResultHandler<BucketElement> handler);
	/**
	 * Single-object selects return null when no row matches, and MyBatis throws
	 * TooManyResultsException when more than one does, so callers must handle null.
	 */
	BaseProjectElementHotspot selectBaseProjectElementHotspot(@Param("partitionKey") String partitionKey, @Param("elementHotspotId") ProjectElementHotspotId elementHotspotId);
	Bucket selectBucket(@Param("partitionKey") String partitionKey, @Param("bucketId") BucketId bucketId);
	BucketElement selectBucketElement(@Param("partitionKey") String partitionKey, @Param("id") BucketElementId id);
	BucketElement selectBucketElementByElementUuid(@Param("partitionKey") String partitionKey, @Param("id") ProjectElementId id);
	BucketElement selectBucketElementLight(@Param("partitionKey") String partitionKey, @Param("id") BucketElementId id);
	BucketElement selectBucketElementMicro(@Param("partitionKey") String partitionKey, @Param("beId") BucketElementId beId);
	BucketElement selectBucketElementMicroByElementUuid(@Param("partitionKey") String partitionKey, @Param("projectElementId") ProjectElementId projectElementId);
	String selectLocalExclusionId(@Param("projectId") String projectId, @Param("partitionKey") String partitionKey);
	Project selectProject(@Param("partitionKey") String partitionKey, @Param("projectId") String projectId);
	Project selectProjectDescription(@Param("partitionKey") String partitionKey, @Param("projectId") String projectId);
	BaseProjectElementHotspot selectProjectElementHotspot(@Param("partitionKey") String partitionKey, @Param("elementHotspotId") ProjectElementHotspotId elementHotspotId);
	ProjectElementNode selectProjectElementNode(@Param("partitionKey") String partitionKey, @Param("projectId") String projectId, @Param("uuid") String uuid);
	ProjectElementNode selectProjectElementParentNode(@Param("partitionKey") String partitionKey, @Param("projectId") String projectId, @Param("elementUuid") String elementUuid);
	ProjectElementNode selectProjectElementRootNode(@Param("partitionKey") String partitionKey, @Param("projectId") String projectId);
	ProjectFilter selectProjectFilter(@Param("partitionKey") String partitionKey, @Param("projectId") String projectId);
	ProjectHotspot selectProjectHotspotByTitle(@Param("partitionKey") String partitionKey, @Param("projectId") String projectId, @Param("title") String title, @Param("exclusionId") String exclusionId);
	ProjectHotspotCoords selectProjectHotspotCoords(@Param("partitionKey") String partitionKey, @Param("projectId") String projectId, @Param("hotspotId") String hotspotId, @Param("coordsId") String coordsId);
	ProjectPreset selectProjectPreset(@Param("partitionKey") String partitionKey, @Param("projectId") String projectId, @Param("id") String id);
	ProjectTag selectProjectTag(@Param("partitionKey") String partitionKey, @Param("id") ProjectTagId id);
	ProjectVtSettings selectProjectVtSettings(@Param("partitionKey") String partitionKey, @Param("projectId") String projectId);
	/**
	 * Scan swapping runs as swapScansDeclareTempTable, then swapScansInsertTempTable with the
	 * SwapScans pairs, then the parameterless merge, insert, truncate and custom update calls, and
	 * finally the drop. Only the insert takes data, so the others act on what it staged in the
	 * same session.
	 */
	void swapScansDeclareTempTable();
	void swapScansDropTempTable();
	void swapScansInsertExclusions();
	void swapScansInsertTags();
	void swapScansInsertTempTable(@Param("partitionKey") String partitionKey, @Param("projectId") String projectId, @Param("swaps") List<SwapScans> swaps);
	void swapScansMergeFromTo();
	void swapScansMergeToFrom();
	void swapScansTruncateExclusions();
	void swapScansTruncateTags();
	void swapScansUpdateCustom();
	/**
	 * The ByPartitionKey truncates take no project, so their scope is the whole partition rather
	 * than one project.
	 */
	void truncateProjectByPartitionKey(@Param("partitionKey") String partitionKey);
	void truncateProjectElement(@Param("partitionKey") String partitionKey, @Param("projectId") String projectId);
	void truncateProjectElementByPartitionKey(@Param("partitionKey") String partitionKey);
	/**
	 * There is one truncateTrigger method per table, each with the same partition and project
	 * arguments, so each table needs its own call. dataMoveDeleteTrigger takes the table name as
	 * an argument instead.
	 */
	void truncateTriggerBucket(@Param("partitionKey") String partitionKey, @Param("projectId") String projectId);
	void truncateTriggerBucketElement(@Param("partitionKey") String partitionKey, @Param("projectId") String projectId);
	void truncateTriggerBucketElementExclusion(@Param("partitionKey") String partitionKey, @Param("projectId") String projectId);
	void truncateTriggerBucketElementTag(@Param("partitionKey") String partitionKey, @Param("projectId") String projectId);
	void truncateTriggerProjectElement(@Param("partitionKey") String partitionKey, @Param("projectId") String projectId);
	void truncateTriggerProjectElement3DLinkedPosition(@Param("partitionKey") String partitionKey, @Param("projectId") String projectId);
	void truncateTriggerProjectElement3DPosition(@Param("partitionKey") String partitionKey, @Param("projectId") String projectId);
	void truncateTriggerProjectElement3DShown(@Param("partitionKey") String partitionKey, @Param("projectId") String projectId);
	void truncateTriggerProjectElementHotspot(@Param("partitionKey") String partitionKey, @Param("projectId") String projectId);
	void truncateTriggerProjectHotspot(@Param("partitionKey") String partitionKey, @Param("projectId") String projectId);
	void truncateTriggerProjectHotspotCoords(@Param("partitionKey") String partitionKey, @Param("projectId") String projectId);
	void truncateTriggerProjectHotspotExclusion(@Param("partitionKey") String partitionKey, @Param("projectId") String projectId);
	void truncateTriggerProjectHotspotLink(@Param("partitionKey") String partitionKey, @Param("projectId") String projectId);
	void truncateTriggerProjectHotspotTag(@Param("partitionKey") String partitionKey, @Param("projectId") String projectId);
	void truncateTriggerProjectTag(@Param("partitionKey") String partitionKey, @Param("projectId") String projectId);
	void updateBucketElementTruviewMarkup(@Param("partitionKey") String partitionKey, @Param("bucketElement") BucketElement bucketElement);
	void updateProjectDescription(@Param("partitionKey") String partitionKey, @Param("project") Project project);
	/**
	 * These update methods all take a whole ProjectElement bound as ped or tobeUpdate, and each
	 * statement chooses which of its fields to write.
	 */
	void updateProjectElementAxisDegree(@Param("partitionKey") String partitionKey, @Param("ped") ProjectElement ped);
	void updateProjectElementAxisPoint(@Param("partitionKey") String partitionKey, @Param("ped") ProjectElement ped);
	void updateProjectElementHotspotLocation(@Param("partitionKey") String partitionKey, @Param("elementHotspot") BaseProjectElementHotspot elementHotspot);
	void updateProjectElementLocation(@Param("partitionKey") String partitionKey, @Param("ped") ProjectElement ped);
	void updateProjectElementMarkerDegree(@Param("partitionKey") String partitionKey, @Param("tobeUpdate") ProjectElement tobeUpdate);
	void updateProjectFilter(@Param("partitionKey") String partitionKey, @Param("filter") ProjectFilter filter);
	void updateProjectHotspot(@Param("partitionKey") String partitionKey, @Param("hotspot") ProjectHotspot hotspot);
	void updateProjectHotspotCoords(@Param("partitionKey") String partitionKey, @Param("coords") ProjectHotspotCoords coords);
	void updateProjectPreset(@Param("partitionKey") String partitionKey, @Param("projectPreset") ProjectPreset projectPreset);
	void updateProjectTag(@Param("partitionKey") String partitionKey, @Param("projectTag") ProjectTag projectTag);
	void updateProjectVtSettings(@Param("partitionKey") String partitionKey, @Param("settings") ProjectVtSettings settings);

	// ---- hotspots, element locations and 3D references (ProjectElementService) ----
	ProjectHotspot selectProjectHotspot(@Param("partitionKey") String partitionKey, @Param("id") ProjectHotspotId id, @Param("exclusionId") String exclusionId);
	List<ProjectHotspot> listProjectHotspot(@Param("partitionKey") String partitionKey, @Param("projectId") String projectId, @Param("exclusionId") String exclusionId);
	void unlocateProjectElements(@Param("partitionKey") String partitionKey, @Param("projectId") String projectId, @Param("uuids") List<String> uuids);
	void updateProjectElementMarkerArrow(@Param("partitionKey") String partitionKey, @Param("ped") ProjectElement ped);
	void updateProjectElementNorthOffsetDegree(@Param("partitionKey") String partitionKey, @Param("ped") ProjectElement ped);
	/**
	 * 3D shown rows are keyed by ProjectElement3DId. The single calls use that key, while the bulk
	 * and layer calls use projectId with povUuid and, for bulk, a list of reference uuids.
	 */
	boolean existsProjectElement3DShown(@Param("partitionKey") String partitionKey, @Param("id") ProjectElement3DId id);
	void insertProjectElement3DShown(@Param("partitionKey") String partitionKey, @Param("id") ProjectElement3DId id);
	void deleteProjectElement3DShown(@Param("partitionKey") String partitionKey, @Param("id") ProjectElement3DId id);
	void bulkDeleteProjectElement3DShown(@Param("partitionKey") String partitionKey, @Param("projectId") String projectId, @Param("povUuid") String povUuid, @Param("refUuids") List<String> refUuids);
	/**
	 * Returns the number of rows deleted, as MyBatis does for an int delete, so 0 means the layer
	 * had no rows.
	 */
	int deleteLayerProjectElement3DShown(@Param("partitionKey") String partitionKey, @Param("projectId") String projectId, @Param("povUuid") String povUuid);
	List<String> listProjectElement3DShownRefUuids(@Param("partitionKey") String partitionKey, @Param("projectId") String projectId, @Param("povUuid") String povUuid);
	/** By point of view (povUuid) or by the parent of the points of view (parentUuid); a null one is not applied. */
	List<ProjectElement3DId> listProjectElement3DShown(@Param("partitionKey") String partitionKey, @Param("projectId") String projectId, @Param("povUuid") String povUuid, @Param("parentUuid") String parentUuid);
	// linked = true works on the linked positions, false on the positions
	int updateProjectElement3DPosition(@Param("partitionKey") String partitionKey, @Param("position") ProjectElement3DPosition position, @Param("linked") boolean linked);
	/**
	 * updateProjectElement3DPosition above returns the number of rows changed, so 0 shows that no
	 * row with that key exists for that linked flag; this insert takes the same position and flag.
	 */
	void insertProjectElement3DPosition(@Param("partitionKey") String partitionKey, @Param("position") ProjectElement3DPosition position, @Param("linked") boolean linked);
	void deleteProjectElement3DPosition(@Param("partitionKey") String partitionKey, @Param("id") ProjectElement3DId id, @Param("linked") boolean linked);
	void bulkDeleteProjectElement3DPosition(@Param("partitionKey") String partitionKey, @Param("projectId") String projectId, @Param("povUuid") String povUuid, @Param("refUuids") List<String> refUuids, @Param("linked") boolean linked);
	/**
	 * The int result counts the rows removed, so 0 means nothing was stored for that point of view
	 * under the given linked flag.
	 */
	int deleteLayerProjectElement3DPosition(@Param("partitionKey") String partitionKey, @Param("projectId") String projectId, @Param("povUuid") String povUuid, @Param("linked") boolean linked);
	/**
	 * Uses the same povUuid and parentUuid filter as listProjectElement3DShown, here also split by
	 * linked.
	 */
	List<ProjectElement3DPosition> listProjectElement3DPosition(@Param("partitionKey") String partitionKey, @Param("projectId") String projectId, @Param("povUuid") String povUuid, @Param("parentUuid") String parentUuid, @Param("linked") boolean linked);

	// ---- data movement (projects.data.movement services) ----
	// Table names are DataType constants and column names come from the catalog (dataMoveColumns), never from data; values are bound parameters.
	List<Map<String, Object>> dataMoveColumns(@Param("table") String table);
	// The handler sees each row while the result set is open (large objects are readable there).
	void dataMoveSelect(@Param("table") String table, @Param("projectColumn") String projectColumn, @Param("columns") List<String> columns, @Param("partitionKey") String partitionKey, @Param("projectId") String projectId, ResultHandler<Map<String, Object>> handler);
	/**
	 * projectColumn names the column that holds the project id in that table, since the column
	 * differs from table to table.
	 */
	void dataMoveDelete(@Param("table") String table, @Param("projectColumn") String projectColumn, @Param("partitionKey") String partitionKey, @Param("projectId") String projectId);
	/**
	 * Returns a primitive int, so the statement must yield one value, because MyBatis throws when
	 * a primitive return would receive null.
	 */
	int dataMoveCount(@Param("table") String table, @Param("projectColumn") String projectColumn, @Param("partitionKey") String partitionKey, @Param("projectId") String projectId, @Param("keys") List<DataType.ColumnValue> keys);
	/**
	 * keys select the rows and values set the columns; the returned count of affected rows is 0
	 * when no row matched the keys.
	 */
	int dataMoveUpdate(@Param("table") String table, @Param("projectColumn") String projectColumn, @Param("partitionKey") String partitionKey, @Param("projectId") String projectId, @Param("keys") List<DataType.ColumnValue> keys, @Param("values") List<DataType.ColumnValue> values);
	/**
	 * rows holds one list of ColumnValue per row to insert, given alongside the columns list.
	 */
	void dataMoveInsert(@Param("table") String table, @Param("projectColumn") String projectColumn, @Param("partitionKey") String partitionKey, @Param("projectId") String projectId, @Param("columns") List<String> columns, @Param("rows") List<List<DataType.ColumnValue>> rows);
	/**
	 * Takes a table and a list of action strings, with no projectColumn, unlike the other dataMove
	 * calls.
	 */
	void dataMoveDeleteTrigger(@Param("table") String table, @Param("partitionKey") String partitionKey, @Param("projectId") String projectId, @Param("actions") List<String> actions);

}
