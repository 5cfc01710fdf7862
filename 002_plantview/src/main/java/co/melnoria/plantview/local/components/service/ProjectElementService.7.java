package co.melnoria.plantview.local.components.service;

import co.melnoria.components.jdbc.factory.UUIDFactory;
import co.melnoria.components.jdbc.statement.BulkStatement;
import co.melnoria.components.time.TimeUtils;
import co.melnoria.components.web.util.PropertyUtil;
import co.melnoria.plantview.local.components.ProjectMerged;
import co.melnoria.plantview.local.components.io.mimetype.MimeTypeService;
import co.melnoria.plantview.local.components.io.mimetype.MimeTypes;
import co.melnoria.plantview.local.components.repository.LocalProjectRepository;
import co.melnoria.plantview.local.components.session.LocalProjectCache;
import co.melnoria.plantview.local.web.interceptor.BucketElementFunctions;
import co.melnoria.projects.domain.BaseBucketElement;
import co.melnoria.projects.domain.BaseProjectElementHotspot;
import co.melnoria.projects.domain.BaseProjectHotspot;
import co.melnoria.projects.domain.BucketElement;
import co.melnoria.projects.domain.BucketElementExclusion;
import co.melnoria.projects.domain.BucketElementTag;
import co.melnoria.projects.domain.MimeGroup;
import co.melnoria.projects.domain.MimeGroupBucket;
import co.melnoria.projects.domain.ProjectCompany;
import co.melnoria.projects.domain.ProjectElementNode;
import co.melnoria.projects.domain.ProjectHotspot;
import co.melnoria.projects.domain.ProjectHotspotExclusion;
import co.melnoria.projects.domain.ProjectHotspotLink;
import co.melnoria.projects.domain.ProjectTag;
import co.melnoria.projects.repository.ProjectsRepository;
import co.melnoria.projects.util.FilterAndOpUtils;

import java.time.LocalDate;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.stream.Collectors;
import org.apache.ibatis.session.ResultHandler;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.context.ApplicationContextAware;
import org.springframework.stereotype.Service;
import org.springframework.transaction.annotation.Transactional;

/**
 * Every public method runs in a transaction by default; methods marked readOnly override this for
 * pure reads.
 */
@Service
@Transactional
public class ProjectElementService implements ApplicationContextAware {

    /**
     * In-memory date and altitude filter applied to each bucket element after it is fetched. A
     * null bound means that side is not checked.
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
         * Builds a filter with no altitude offset.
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
         * Bounds are inclusive, so an element dated exactly dateFrom or dateTo passes. Once a
         * bound is set, an element with no date, or no altitude, fails it.
         */
        public boolean isActive(BucketElement be) {
            LocalDate beDate = TimeUtils.toLocalDate(beFunc.getDate(be));
            if (dateFrom != null && (beDate == null || beDate.isBefore(dateFrom))) {
                return false;
            }
            if (dateTo != null && (beDate == null || beDate.isAfter(dateTo))) {
                return false;
            }
            // The altitude is read with the offset applied, so the altitude bounds are compared
            // against the offset value.
            Double beAltitude = beFunc.getAltitude(be, offset);
            if (altitudeFrom != null && (beAltitude == null || beAltitude < altitudeFrom)) {
                return false;
            }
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
            return "ItemElementCustomFilter [" + (dateFrom != null ? "dateFrom=" + dateFrom + ", " : "")
                    + (dateTo != null ? "dateTo=" + dateTo + ", " : "")
                    + (altitudeFrom != null ? "altitudeFrom=" + altitudeFrom + ", " : "")
                    + (altitudeTo != null ? "altitudeTo=" + altitudeTo : "") + "]";
        }

    }

    @Transactional(readOnly = true)
    public Map<BaseBucketElement.BucketElementId, List<ProjectCompany>> mapBucketElementExclusionByExclusionId(ProjectMerged projectMerged, List<String> companyIds) {
        // Projects that cannot handle exclusions get an empty, immutable map, so callers must not
        // add to the result.
        if (projectMerged.canHandleExclusion()) {
            Map<String, ProjectCompany> companies = self().mapProjectCompanyShareOwner(projectMerged.getPartitionKey());
            return groupBucketElementExclusion(projectsRepository.listBucketElementExclusionByExclusionIds(projectMerged.getPartitionKey(), projectMerged.getId(), companyIds), companies);
        }
        return Collections.emptyMap();
    }

    @Transactional(readOnly = true)
    public Map<BaseBucketElement.BucketElementId, List<ProjectCompany>> mapBucketElementExclusionByBucketElementId(String partitionKey,
            String projectId, List<BaseBucketElement.BucketElementId> bucketElementIds) {
        // Unlike the method above, this one looks the project up in the local cache by partition
        // key and project id.
        if (localProjectCache.getProject(partitionKey, projectId).canHandleExclusion()) {
            Map<String, ProjectCompany> companies = self().mapProjectCompanyShareOwner(partitionKey);
            // The id list goes through BulkStatement instead of a single repository call, and the
            // partial results come back as one list.
            List<BucketElementExclusion> exclusions = BulkStatement.executeSelect(bucketElementIds, ids -> {
                return projectsRepository.listBucketElementExclusionByBucketElementIds(partitionKey, projectId, ids);
            });
            return groupBucketElementExclusion(exclusions, companies);
        }
        return Collections.emptyMap();
    }

    /**
     * Replaces whatever exclusions the node's bucket element had, including with null.
     */
    public ProjectElementNode setBucketElementExclusionToElementNode(ProjectElementNode pen, List<ProjectCompany> exclusions) {
        pen.getBucketElement().setExclusions(exclusions);
        return pen;
    }

    /** Ensures that each element node of a project carries its bucket element exclusions. */
    public void addBucketElementExclusionToElementNodes(ProjectMerged projectMerged, List<ProjectElementNode> elementNodes) {
        if (projectMerged.canHandleExclusion()) {
            Map<BaseBucketElement.BucketElementId, List<ProjectCompany>> exclusionMap = self().mapBucketElementExclusion(projectMerged);
            // Elements without exclusions have no map entry, so they get null exclusions rather
            // than an empty list.
            elementNodes.forEach(en -> setBucketElementExclusionToElementNode(en, exclusionMap.get(en.getBucketElement().getId())));
        }
    }

    /** Ensures that the element node of a project carries its bucket element exclusions. */
    public void addBucketElementExclusionToElementNode(ProjectMerged projectMerged, ProjectElementNode en) {
        if (projectMerged.canHandleExclusion()) {
            BaseBucketElement.BucketElementId beId = en.getBucketElement().getId();
            // Queries per element, so use the list variant when there are many nodes.
            List<ProjectCompany> exclusions = localProjectRepository.listProjectCompanyShareOwnerByBucketElementExclusion(projectMerged.getPartitionKey(),
                    projectMerged.getId(), beId.getBucketHash(), beId.getHash());
            setBucketElementExclusionToElementNode(en, exclusions);
        }
    }

    /** Ensures that each {@link BucketElement} node has its exclusions. */
    public void addBucketElementExclusionToNodes(ProjectMerged projectMerged, List<JstreeElementNode> nodes) {
        if (projectMerged.canHandleExclusion()) {
            // Loads the exclusions for the whole project once and then resolves each node from the
            // map.
            Map<BaseBucketElement.BucketElementId, List<ProjectCompany>> exclusionMap = self().mapBucketElementExclusion(projectMerged);
            nodes.forEach(jen -> {
                List<ProjectCompany> exclusions = exclusionMap.get(jen.getBucketElement().getId());
                setBucketElementExclusionToNode(jen, exclusions);
            });
        }
    }

    /** Ensures that a {@link BucketElement} node has its exclusions. */
    public void addBucketElementExclusionToNode(ProjectMerged projectMerged, JstreeElementNode jen) {
        if (projectMerged.canHandleExclusion()) {
            BaseBucketElement.BucketElementId beId = jen.getBucketElement().getId();
            List<ProjectCompany> exclusions = localProjectRepository.listProjectCompanyShareOwnerByBucketElementExclusion(projectMerged.getPartitionKey(),
                    projectMerged.getId(), beId.getBucketHash(), beId.getHash());
            setBucketElementExclusionToNode(jen, exclusions);
        }
    }

    public <T extends BaseProjectHotspot> T addBucketElementExclusionToHotspotLink(ProjectMerged projectMerged, T projectHotspot) {
        // A hotspot with null or empty links is returned unchanged.
        if (projectMerged.canHandleExclusion() && projectHotspot.getLinks() != null && !projectHotspot.getLinks().isEmpty()) {
            // Raw cast, because the stream's element type comes from the links' getBucketElement
            // and not directly from BucketElement.
            List<BucketElement> bucketElements = (List) projectHotspot.getLinks().stream().map(ProjectHotspotLink::getBucketElement).collect(Collectors.toList());
            addBucketElementExclusionToBucketElements(projectMerged, bucketElements);
        }
        return projectHotspot;
    }

    /** Ensures that each {@link BucketElement} is aware of its exclusions. */
    public void addBucketElementExclusionToBucketElements(ProjectMerged projectMerged, List<BucketElement> elements) {
        if (projectMerged.canHandleExclusion()) {
            List<BaseBucketElement.BucketElementId> beids = elements.stream().map(BaseBucketElement::getId).collect(Collectors.toList());
            // Only the exclusions for the given ids are loaded. Ids with none stay absent from the
            // map and get null.
            Map<BaseBucketElement.BucketElementId, List<ProjectCompany>> exclusionMap = self().mapBucketElementExclusion(projectMerged, beids);
            elements.forEach(be -> be.setExclusions(exclusionMap.get(be.getId())));
        }
    }

    /** Ensures that a {@link BucketElement} is aware of its exclusions. */
    public void addBucketElementExclusionToBucketElement(ProjectMerged projectMerged, BucketElement element) {
        if (projectMerged.canHandleExclusion()) {
            List<ProjectCompany> exclusions = localProjectRepository.listProjectCompanyShareOwnerByBucketElementExclusion(projectMerged.getPartitionKey(), projectMerged.getId(),
                    element.getId().getBucketHash(), element.getId().getHash());
            element.setExclusions(exclusions);
        }
    }

    /** Sets the exclusions on a {@link BucketElement} node and on its attached element node. */
    public JstreeElementNode setBucketElementExclusionToNode(JstreeElementNode jen, List<ProjectCompany> exclusions) {
        jen.getBucketElement().setExclusions(exclusions);
        // The "element" data entry is optional. When it is present it must be a
        // ProjectElementNode, or the cast fails.
        ProjectElementNode elementNode = (ProjectElementNode) jen.getData("element");
        if (elementNode != null) {
            elementNode.getBucketElement().setExclusions(exclusions);
        }
        return jen;
    }

    /** Groups company exclusions by hotspot id. */
    public Map<String, List<ProjectCompany>> groupProjectHotspotExclusion(List<ProjectHotspotExclusion> exclusions,
            Map<String, ProjectCompany> companies) {
        // Hotspots with no exclusions are absent from the result. A share owner missing from the
        // companies map adds a null entry to the list. A null hotspot id makes groupingBy throw.
        return exclusions.stream().collect(Collectors.groupingBy(phx -> phx.getHotspotId(),
                Collectors.mapping(phx -> companies.get(phx.getShareOwnerId()), Collectors.toList())));
    }

    /** Maps project hotspot id to company exclusions. */
    @Transactional(readOnly = true)
    public Map<String, List<ProjectCompany>> mapProjectHotspotExclusion(ProjectMerged projectMerged) {
        if (projectMerged.canHandleExclusion()) {
            Map<String, ProjectCompany> companies = self().mapProjectCompanyShareOwner(projectMerged.getPartitionKey());
            return groupProjectHotspotExclusion(projectsRepository.listProjectHotspotExclusion(projectMerged.getPartitionKey(), projectMerged.getId()),
                    companies);
        }
        return Collections.emptyMap();
    }

    @Transactional(readOnly = true)
    public Map<String, List<ProjectCompany>> mapProjectHotspotExclusionByExclusionId(ProjectMerged projectMerged, List<String> companyIds) {
        if (projectMerged.canHandleExclusion()) {
            Map<String, ProjectCompany> companies = self().mapProjectCompanyShareOwner(projectMerged.getPartitionKey());
            return groupProjectHotspotExclusion(projectsRepository.listProjectHotspotExclusionByExclusionIds(projectMerged.getPartitionKey(), projectMerged.getId(), companyIds),
                    companies);
        }
        return Collections.emptyMap();
    }

    @Transactional(readOnly = true)
    public Map<String, List<ProjectCompany>> mapProjectHotspotExclusionByHotspotId(ProjectMerged projectMerged,
            List<String> hotspotIds) {
        if (projectMerged.canHandleExclusion()) {
            Map<String, ProjectCompany> companies = self().mapProjectCompanyShareOwner(projectMerged.getPartitionKey());
            // As with the bucket element variant, the hotspot ids go through BulkStatement.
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
        if (projectMerged.canHandleExclusion()) {
            Map<String, List<ProjectCompany>> exclusionMap = self().mapProjectHotspotExclusion(projectMerged);
            hotspots.forEach(peh -> {
                // Hotspots missing from the map get null exclusions.
                peh.setExclusions(exclusionMap.get(peh.getId().getHotspotId()));
            });
        }
    }

    /** Ensures that a {@link ProjectHotspot} is aware of its exclusions. */
    @Transactional(readOnly = true)
    public void addProjectHotspotExclusionToHotspot(ProjectMerged projectMerged, ProjectHotspot hotspot) {
        if (projectMerged.canHandleExclusion()) {
            hotspot.setExclusions(localProjectRepository.listProjectCompanyShareOwnerByProjectHotspotExclusion(projectMerged.getPartitionKey(), projectMerged.getId(), hotspot.getId().getHotspotId()));
        }
    }

    /** Ensures that each {@link BaseProjectElementHotspot} is aware of its exclusions. */
    @Transactional(readOnly = true)
    public void addProjectHotspotExclusionToProjectElementHotspots(ProjectMerged projectMerged,
            List<? extends BaseProjectElementHotspot> hotspots) {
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
        if (projectMerged.canHandleExclusion()) {
            hotspot.setExclusions(localProjectRepository.listProjectCompanyShareOwnerByProjectHotspotExclusion(projectMerged.getPartitionKey(), projectMerged.getId(), hotspot.getHotspotId()));
        }
    }

    @Autowired
    private ProjectsRepository projectsRepository;

    @Autowired
    private LocalProjectCache localProjectCache;

    @Autowired
    private LocalProjectRepository localProjectRepository;

    @Autowired
    private MimeTypeService mimeTypeService;

    @Autowired
    private ServerModeInfoService modeInfoService;

    public ProjectTag createProjectTag(String partitionKey, ProjectTag projectTag) {
        // Any tag id set by the caller is replaced with a newly generated one before the insert.
        projectTag.getId().setTagId(UUIDFactory.significantBits());
        projectsRepository.insertProjectTag(partitionKey, projectTag);
        return projectTag;
    }

    public ProjectTag updateProjectTag(String partitionKey, ProjectTag projectTag) {
        projectsRepository.updateProjectTag(partitionKey, projectTag);
        // Returns the tag as read back after the update, not the object that was passed in.
        return projectsRepository.selectProjectTag(partitionKey, projectTag.getId());
    }

    public ProjectTag deleteProjectTag(String partitionKey, ProjectTag.ProjectTagId id) {
        // The tag is read first so that it can be returned. When nothing is found, null is
        // returned and no delete is issued.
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

    public List<ProjectTag> listProjectTagUsed(ProjectMerged projectMerged) {
        // Passes the merged project's own exclusion id, so the used tags are evaluated for that
        // exclusion.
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
        // Bucket nodes per mime group, keyed by the group node id and then by bucket folder.
        Map<String, Map<String, JstreeElementNode>> mimeGroupBucketMap = new HashMap<>();
        // Collects every element node that is built. Only the group nodes are returned.
        List<JstreeElementNode> elementNodes = new ArrayList<>();
        FilterAndOpUtils.FilterOptionTag filterTag = new FilterAndOpUtils.FilterOptionTag(tagIds, tagsAndOp);
        FilterAndOpUtils.FilterOptionExclusion filterExclusion = new FilterAndOpUtils.FilterOptionExclusion(exclusionIds, exclusionsAndOp);
        ItemCustomFilter customFilter = new ItemCustomFilter(dateFrom, dateTo, altitudeFrom, altitudeTo, offset);

        // An empty analysis id is treated the same as no analysis filter.
        String analysisParam = PropertyUtil.nullIfEmpty(analysisId);
        // Exclusions and the downloaded set are loaded once, before streaming, so the per-row
        // handler does no queries.
        Map<BaseBucketElement.BucketElementId, List<ProjectCompany>> exclusionsMap = self().mapBucketElementExclusion(merged);
        Set<BaseBucketElement.BucketElementId> downloadedSet = self().bucketElementDownloadedSet(merged.getPartitionKey(), merged.getId());
        // Runs once per row while the query streams. Each return drops the row before any node is
        // built for it.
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
            // Exclusions must be set before the next check, which reads them back from the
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
            JstreeElementNode mimeGroupNode = mimeGroupMap.get(groupKey);
            if (mimeGroupNode == null) {
                // The group comes from the mime type service's group map and is cast to MimeGroup.
                // A new group node also gets an empty bucket map.
                mimeGroupNode = JstreeElementNodeFactory.buildGroup((MimeGroup) mimeTypeService.getGroupMap().get(groupKey), null);
                mimeGroupMap.put(groupKey, mimeGroupNode);
                // The final step reads this map by the mime group's key, so it finds the entry
                // only when the node id equals that key.
                mimeGroupBucketMap.put(mimeGroupNode.getId(), new HashMap<>());
            }
            Map<String, JstreeElementNode> mimeGroupBucketElementMap = mimeGroupBucketMap.get(mimeGroupNode.getId());
            // Within one mime group, elements of the same bucket folder share a single bucket
            // node.
            JstreeElementNode bucketNode = mimeGroupBucketElementMap.get(be.getBucket().getFolder());
            if (bucketNode == null) {
                bucketNode = JstreeElementNodeFactory.buildBucket(be, mimeGroupNode.getMimeGroup());
                mimeGroupBucketElementMap.put(be.getBucket().getFolder(), bucketNode);
            }
            @SuppressWarnings("unchecked")
            List<JstreeElementNode> elements = (List<JstreeElementNode>) bucketNode.getData("elements");
            if (elements == null) {
                elements = new ArrayList<>();
                bucketNode.addData("elements", elements);
            }
            JstreeElementNode elementNode = JstreeElementNodeFactory.buildBucketElement(be, mimeGroupNode.getMimeGroup());
            elementNodes.add(elementNode);
            elements.add(elementNode);
        };
        // Tag, exclusion, mime group, name and analysis filters are passed to the query.
        // Everything checked in the handler is filtered in memory.
        projectsRepository.listBucketElementFiltered(merged.getPartitionKey(), merged.getId(), filterTag.hasNoOptions(),
                filterTag.getOptionIds(), exclusionTarget, exclusionView, filterExclusion.hasNoOptions(),
                filterExclusion.getOptionIds(), mimeGroupBuckets, name,
                analysisParam, merged.getExclusionId(),
                resultHandler);
        // Only mime groups with at least one matching element appear. Their order follows HashMap
        // iteration and is unspecified.
        return mimeGroupMap.values().stream()
                .map(mg -> {
                    // Attaches the bucket nodes as a values view of the group's bucket map.
                    mg.addData("buckets", mimeGroupBucketMap.get(mg.getMimeGroup().getKey()).values());
                    return mg;
                })
                .collect(Collectors.toList());
    }

    /** Creates list of tag-element items from every combination of element ids and tag ids. */
    public List<BucketElementTag> listOfBucketElementTag(List<BaseBucketElement.BucketElementId> beids, List<String> tagIds) {
        // Cartesian product of ids and tags. For example, 2 element ids and 3 tag ids give 6
        // items. If either list is empty, the result is empty.
        return beids.stream().flatMap(beId -> tagIds.stream().map(tagId -> BucketElementTag.of(beId, tagId))).collect(Collectors.toList());
    }

    /**
     * Shared by the listing handler for its date and altitude presence checks. The filter class
     * keeps an instance of its own.
     */
    private BucketElementFunctions beFunc = new BucketElementFunctions();

}
