package co.melnoria.plantview.local.components.service;
import co.melnoria.components.web.jstree.NodeStateFactory;
import co.melnoria.plantview.local.components.ProjectMerged;
import co.melnoria.plantview.local.components.io.mimetype.MimeTypeService;
import co.melnoria.plantview.local.components.io.mimetype.MimeTypes;
import co.melnoria.plantview.local.components.session.Comparators;
import co.melnoria.plantview.local.components.session.LocalProjectCache;
import co.melnoria.plantview.local.web.interceptor.BucketElementFunctions;
import co.melnoria.projects.domain.BaseBucketElement;
import co.melnoria.projects.domain.BaseProjectElement;
import co.melnoria.projects.domain.BucketElement;
import co.melnoria.projects.domain.MimeGroup;
import co.melnoria.projects.domain.MimeGroupBucket;
import co.melnoria.projects.domain.Project;
import co.melnoria.projects.domain.ProjectCompany;
import co.melnoria.projects.domain.ProjectElementHotspot;
import co.melnoria.projects.domain.ProjectElementNode;
import co.melnoria.projects.repository.ProjectsRepository;
import co.melnoria.projects.util.FilterAndOpUtils;

import java.time.LocalDate;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.SortedMap;
import java.util.TreeMap;
import java.util.TreeSet;

import org.apache.ibatis.session.ResultContext;
import org.apache.ibatis.session.ResultHandler;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.context.ApplicationContextAware;
import org.springframework.stereotype.Service;
import org.springframework.transaction.annotation.Transactional;

@Service
@Transactional
public class ProjectElementService implements ApplicationContextAware {

    @Autowired
    private ProjectsRepository projectsRepository;
    @Autowired
    private LocalProjectCache localProjectCache;
    @Autowired
    private MimeTypeService mimeTypeService;
    @Autowired
    private ServerModeInfoService modeInfoService;
    private BucketElementFunctions beFunc = new BucketElementFunctions();

    public SortedMap<JstreeElementNode, Set<JstreeElementNode>> bucketElementTableMap(String partitionKey, String projectId, List<BaseBucketElement.BucketElementId> beids) {
        // Buckets are keyed by the folder-group comparator, so bucket nodes that compare equal
        // share one entry, and the first one inserted keeps its "mimeNode" data.
        SortedMap<JstreeElementNode, Set<JstreeElementNode>> bucketElementTable = new TreeMap<>(Comparators.jstreeElementNodeFolderGroupComparator());
        Map<String, MimeGroup> mimeTypeGroupMap = mimeTypeService.getTypeGroupMap();

        BaseBucketElement.BucketElementId bei = new BaseBucketElement.BucketElementId();
        bei.setProjectId(projectId);

        ResultHandler<BucketElement> resultHandler = (context) -> {
            BucketElement be = context.getResultObject();
            MimeGroup mg = JstreeElementNodeFactory.decodeMimeGroup(be, mimeTypeGroupMap.get(be.getMimeType()));

            JstreeElementNode bucketNode = JstreeElementNodeFactory.buildBucket(be, mg);
            // This lookup uses the comparator, not equals, so the bucket node built for a later
            // row finds the entry created by an earlier one.
            Set<JstreeElementNode> nodes = bucketElementTable.get(bucketNode);
            if (nodes == null) {
                // Element nodes that compare equal under the element comparator are collapsed, so
                // only the first of them is kept.
                nodes = new TreeSet<>(Comparators.jstreeElementNodeComparator());
                JstreeElementNode mimeNode = JstreeElementNodeFactory.buildGroup(mg, projectId.toString());
                bucketNode.addData("mimeNode", mimeNode);
                bucketElementTable.put(bucketNode, nodes);
            }

            JstreeElementNode elementNode = JstreeElementNodeFactory.buildBucketElement(be, mg);
            nodes.add(elementNode);
        };

        // With null or empty ids every element of the project is listed, minus the project's
        // cached exclusion; with ids given, only those elements are listed and no exclusion id is
        // passed.
        if (beids == null || beids.isEmpty()) {
            projectsRepository.listBucketElement(partitionKey, bei, localProjectCache.getProjectExclusionId(partitionKey, projectId), resultHandler);
        } else {
            projectsRepository.listBucketElementByIds(partitionKey, projectId, beids, resultHandler);
        }
        return bucketElementTable;
    }

    /**
     * Returns "dates" sorted ascending and "altitudes" built from a set, so duplicate altitudes
     * appear once; the offset is applied to each element's altitude before it is collected.
     */
    public Map<String, List<?>> listBucketElementCustomProperties(String partitionKey, String projectId, String exclusionId, Double offset) {

        Map<String, List<?>> properties = new HashMap<>();
        List<LocalDate> availableDates = new ArrayList<>();
        Set<String> availableAltitudes = new HashSet<>();

        projectsRepository.listBucketElement(partitionKey, BaseBucketElement.BucketElementId.with(projectId), exclusionId, contex -> {
            BucketElement bucketElement = contex.getResultObject();
            handleCustomDate(availableDates, beFunc.getDate(bucketElement));
            handleCustomAltitude(availableAltitudes, beFunc.getAltitude(bucketElement, offset));
        });
        // Rows arrive in repository order, so the dates are sorted only after all of them are
        // read.
        Collections.sort(availableDates);
        properties.put("dates", availableDates);
        properties.put("altitudes", convertCustomAltitudes(availableAltitudes));

        return properties;
    }

    public List<BucketElement> listBucketElementMicroWithBucket(String partitionKey, String projectId, String exclusionId) {
        return projectsRepository.listBucketElementMicroWithBucket(partitionKey, projectId, null, exclusionId);
    }

    @Transactional(readOnly = true)
    public ProjectElementNode selectRootProjectElementNode(String partitionKey, String projectId) {
        return projectsRepository.selectProjectElementRootNode(partitionKey, projectId);
    }

    /**
     * Returns null when no element with this uuid exists; hotspots, exclusions and download state
     * are added only to a found node.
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
            self.addBucketElementDownloadedToNode(projectMerged.getPartitionKey(), projectMerged.getId(), jstreeItem);
        }
        return jstreeItem;
    }

    public List<JstreeElementNode> listJstreeElements(ProjectMerged projectMerged, String disable) {
        final ProjectElementService self = self();
        BaseProjectElement.ProjectElementId pedi = BaseProjectElement.ProjectElementId.of(projectMerged.getId(), null);
        Project project = projectMerged.local();
        ProjectElementNode root = self.selectRootProjectElementNode(projectMerged.getPartitionKey(), projectMerged.getId());
        List<JstreeElementNode> tree = new ArrayList<>();
        this.projectsRepository.listProjectElementTree(projectMerged.getPartitionKey(), pedi, null, projectMerged.getExclusionId(), new ResultHandler<ProjectElementNode>() {
            @Override
            public void handleResult(ResultContext<? extends ProjectElementNode> context) {
                ProjectElementNode ped = context.getResultObject();
                // The markup XML of scan elements is cleared on the loaded element before the node
                // is built, so it is not carried into the tree.
                if (MimeTypes.isScan(ped.getBucketElement())) {
                    ped.getBucketElement().getTruview().setMarkupXml(null);
                }
                JstreeElementNode jstreeItem = JstreeElementNodeFactory.build(ped, project.getName(), disable);
                // Every node of the project arrives in one flat list linked by parent ids, so
                // children is left unset here.
                jstreeItem.setChildren(null);
                // The root must exist, because root.getId() is read for every row. The root is
                // opened, and direct children of the root lose any "class" attribute set by the
                // factory.
                if (root.getId().getUuid().equals(jstreeItem.getId())) {
                    jstreeItem.setState(NodeStateFactory.builder().opened().build());
                } else if (jstreeItem.getParent().equals(root.getId().getUuid())) {
                    // A node may have no a_attr map, so the removal is guarded.
                    if (jstreeItem.getA_attr() != null) {
                        jstreeItem.getA_attr().remove("class");
                    }
                }
                tree.add(jstreeItem);
            }
        });

        // Exclusion and download state are added in one pass over the finished list, not per row
        // inside the handler.
        self.addBucketElementExclusionToNodes(projectMerged, tree);
        self.addBucketElementDownloadedToNodes(projectMerged.getPartitionKey(), projectMerged.getId(), tree);
        return tree;
    }

    public void addHotspotToNode(ProjectMerged projectMerged, JstreeElementNode jstreeItem) {
        // The "hotspots" data key is only set when the mime type supports hotspots and at least
        // one hotspot exists, so clients must handle it being absent.
        if (MimeTypes.hasHotspots(jstreeItem.getBucketElement().getMimeType())) {
            List<ProjectElementHotspot> hotspots = self().listElementHotspot(projectMerged, jstreeItem.getId(), -99);
            if (!hotspots.isEmpty()) {
                jstreeItem.addData("hotspots", hotspots);
            }
        }
    }

    @Transactional(readOnly = true)
    public List<JstreeElementNode> listJstreeNodeElements(ProjectMerged projectMerged, String parentUuid, String disable) {
        final ProjectElementService self = self();
        BaseProjectElement.ProjectElementId pedi = BaseProjectElement.ProjectElementId.of(projectMerged.getId(), parentUuid);
        Project project = projectMerged.local();
        List<JstreeElementNode> nodes = new ArrayList<>();

        // The root is only loaded when disable contains "located", which matches both
        // "children-located" and "children-unlocated". Direct children of the root are then built
        // with a null disable value.
        ProjectElementNode rootNode = disable != null && disable.contains("located") ? self.selectRootProjectElementNode(projectMerged.getPartitionKey(), projectMerged.getId()) : null;
        this.projectsRepository.listProjectElementNode(projectMerged.getPartitionKey(), pedi, null, projectMerged.getExclusionId(), (context) -> {
            ProjectElementNode pen = context.getResultObject();
            cleanBucketElement(pen);
            JstreeElementNode jstreeItem = JstreeElementNodeFactory.build(pen, project.getName(),
                    (rootNode != null && pen.getParentUuid().equals(rootNode.getId().getUuid())) ? null : disable
            );
            jstreeItem.setChildren(MimeTypes.isLayer(pen.getBucketElement()));

            // A node whose parent is "#" is top-level in jstree and is marked selected.
            if ("#".equals(jstreeItem.getParent())) {
                jstreeItem.setState(NodeStateFactory.builder().selected().build());
            }
            nodes.add(jstreeItem);
        });

        self.addBucketElementExclusionToNodes(projectMerged, nodes);
        self.addBucketElementDownloadedToNodes(projectMerged.getPartitionKey(), projectMerged.getId(), nodes);
        return nodes;
    }

    @Transactional(readOnly = true)
    public List<JstreeElementNode> selectRootJstreeElementNode(ProjectMerged projectMerged, String disable) {
        final ProjectElementService self = self();
        BaseProjectElement.ProjectElementId pedi = new BaseProjectElement.ProjectElementId();
        pedi.setProjectId(projectMerged.getId());
        Project project = projectMerged.local();

        // The first node after sorting is taken as the root; this throws if the project has no
        // elements.
        ProjectElementNode rootData = self.listNodeElements(projectMerged, pedi).get(0);
        JstreeElementNode rootNode = JstreeElementNodeFactory.buildBasic(rootData, project.getName());
        rootNode.setState(NodeStateFactory.builder().opened().build());
        rootNode.setType("unselectable");

        List<JstreeElementNode> level1Nodes = self.listJstreeTypedNodeElements(projectMerged, rootData.getId().getUuid(), true, disable);

        // The root is inserted at index 0 after the first level is built, so it always heads the
        // list and also receives exclusion and download state.
        level1Nodes.add(0, rootNode);
        self.addBucketElementExclusionToNodes(projectMerged, level1Nodes);
        self.addBucketElementDownloadedToNodes(projectMerged.getPartitionKey(), projectMerged.getId(), level1Nodes);
        return level1Nodes;
    }

    public JstreeElementNode selectJstreeElementNode(ProjectMerged projectMerged, String elementUuid) {
        ProjectElementNode pen = self().selectProjectElementNode(projectMerged, elementUuid);
        if (pen != null) {
            return JstreeElementNodeFactory.build(pen, null);
        }
        return null;
    }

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

            // Disable rules only apply in onlyLevel mode to non-root mime types. With
            // "children-located" a node is disabled when no unlocated node exists under it, and
            // with "children-unlocated" when one does; any other value changes nothing. Each
            // matching row costs one repository query.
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
            // In onlyLevel mode non-layer elements are dropped, but only after the disable check
            // above has already queried the repository for them.
            if (onlyLevel && MimeTypes.nonLayer(pen.getBucketElement().getMimeType())) {
                return;
            }
            nodes.add(jstreeItem);
        });

        return nodes;
    }

    public List<JstreeElementNode> listJstreeLevelElements(ProjectMerged projectMerged, String disable) {
        BaseProjectElement.ProjectElementId pedi = BaseProjectElement.ProjectElementId.of(projectMerged.getId(), null);
        List<JstreeElementNode> tree = new ArrayList<>();
        // Unlike the typed listing, the disable rules here apply to every non-root row and no row
        // is dropped.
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
        // The parent node is re-rooted to "#" so it shows as the top of this subtree and starts
        // opened.
        rootNode.setParent("#");
        rootNode.setState(NodeStateFactory.builder().opened().build());

        nodes.add(rootNode);

        this.projectsRepository.listProjectElementNode(projectMerged.getPartitionKey(), pedi, null, projectMerged.getExclusionId(), (context) -> {
            ProjectElementNode pen = context.getResultObject();
            cleanBucketElement(pen);
            JstreeElementNode jstreeItem = JstreeElementNodeFactory.buildBasic(pen, project.getName(), disable);
            // "hasChildren" comes from the element only for layers; every other element reports
            // false.
            jstreeItem.addData("hasChildren", MimeTypes.isLayer(pen.getBucketElement().getMimeType()) ? pen.getChildren() : Boolean.FALSE);
            nodes.add(jstreeItem);
        });

        self.addBucketElementExclusionToNodes(projectMerged, nodes);
        self.addBucketElementDownloadedToNodes(projectMerged.getPartitionKey(), projectMerged.getId(), nodes);
        return nodes;
    }

    @Transactional(readOnly = true)
    public List<JstreeElementNode> listJstreeGroupedNodeElements(ProjectMerged projectMerged, String parentUuid) {

        BaseProjectElement.ProjectElementId pedi = BaseProjectElement.ProjectElementId.of(projectMerged.getId(), parentUuid);
        Project project = projectMerged.local();

        // The parent is fetched by id and its first result used, so an unknown parentUuid throws
        // here.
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
            // A group node is added the first time its mime group key is seen, so each group node
            // comes before its first item in the list.
            if (!groupKeys.contains(mimeGroup.getKey())) {
                groupKeys.add(mimeGroup.getKey());
                JstreeElementNode jstreeGroupItem = JstreeElementNodeFactory.buildGroup(pen, rootElement.getId().getUuid());
                nodes.add(jstreeGroupItem);
            }
            JstreeElementNode jstreeItem = JstreeElementNodeFactory.buildBasic(pen, project.getName());
            // Items are parented to the mime group key instead of their real parent, which places
            // them under their group node.
            jstreeItem.setParent(mimeGroup.getKey());
            nodes.add(jstreeItem);
        });

        return nodes;
    }

    @Transactional(readOnly = true)
    public List<ProjectElementNode> listNodeElements(ProjectMerged projectMerged, String parentUuid) {
        return self().listNodeElements(projectMerged,
                BaseProjectElement.ProjectElementId.of(projectMerged.getId(), parentUuid)
        );
    }

    @Transactional(readOnly = true)
    public List<ProjectElementNode> listNodeElements(ProjectMerged projectMerged, BaseProjectElement.ProjectElementId projectElementId) {
        ProjectElementService self = self();
        List<ProjectElementNode> nodes = projectsRepository.listProjectElementNode(projectMerged.getPartitionKey(), projectElementId, null, projectMerged.getExclusionId());
        // Nodes are sorted in memory after loading, then exclusion and download state are attached
        // to the sorted list.
        Collections.sort(nodes, Comparators.nodeComparator);
        self.addBucketElementExclusionToElementNodes(projectMerged, nodes);
        self.addBucketElementDownloadedToElementNodes(projectMerged.getPartitionKey(), projectMerged.getId(), nodes);
        return nodes;
    }

    /**
     * Exclusions and the downloaded set are loaded once up front, so the per-row checks below make
     * no further repository queries.
     */
    public List<ProjectElementNode> listNodeElementsFiltered(ProjectMerged projectMerged, Double offset, String parentUuid, List<String> tags, boolean tagsAndOp, ProjectsRepository.ExclusionTarget exclusionTarget, String exclusionView, List<String> exclusions, boolean exclusionsAndOp, List<MimeGroupBucket> buckets, String name, LocalDate dateFrom, LocalDate dateTo, Double altitudeFrom, Double altitudeTo, Boolean used, Boolean withNoDate, Boolean withNoAltitude, boolean storageShowAll) {
        final ProjectElementService self = self();
        FilterAndOpUtils.FilterOptionTag filterTag = new FilterAndOpUtils.FilterOptionTag(tags, tagsAndOp);
        FilterAndOpUtils.FilterOptionExclusion filterExclusion = new FilterAndOpUtils.FilterOptionExclusion(exclusions, exclusionsAndOp);
        ItemCustomFilter customFilter = new ItemCustomFilter(dateFrom, dateTo, altitudeFrom, altitudeTo, offset);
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

            // The exclusion filter is only re-checked per row for the PLAIN target.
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
                // Altitude presence is judged with the same offset used by the custom filter.
                if (beFunc.hasAltitude(be, offset)) {
                    return;
                }
            }

            // skip by not downloaded in online mode
            if (modeInfoService.isOnlineMode()) {
                if (!storageShowAll) {
                    if (!downloadedSet.contains(be.getId())) {
                        return;
                    }
                }
            }
            // Every kept row gets its download flag set, whether true or false.
            setBucketElementDownloadedToElementNode(pen, downloadedSet.contains(be.getId()));

            nodes.add(pen);
        };

        projectsRepository.listProjectElementNodeFiltered(projectMerged.getPartitionKey(), projectMerged.getId(), parentUuid,
                filterTag.hasNoOptions(), filterTag.getOptionIds(),
                exclusionTarget, exclusionView,
                filterExclusion.hasNoOptions(), filterExclusion.getOptionIds(),
                buckets, name,
                projectMerged.getExclusionId(),
                resultHandler);
        // Sorting happens after filtering, so only the kept nodes are ordered.
        Collections.sort(nodes, Comparators.nodeComparator);
        return nodes;
    }
}
