package co.melnoria.plantview.local.components.service;
import co.melnoria.components.jdbc.statement.BulkStatement;
import co.melnoria.plantview.local.components.ProjectMerged;
import co.melnoria.plantview.local.components.domain.MimeGroupNodeStats;
import co.melnoria.plantview.local.components.io.mimetype.MimeTypes;
import co.melnoria.plantview.local.components.session.Comparators;
import co.melnoria.plantview.local.components.session.LocalProjectCache;
import co.melnoria.plantview.local.components.zoomify.ZoomifyConfig;
import co.melnoria.plantview.local.components.zoomify.ZoomifyOptions;
import co.melnoria.plantview.local.components.zoomify.service.ZoomifyService;
import co.melnoria.projects.domain.BaseBucketElement;
import co.melnoria.projects.domain.BaseProjectElement;
import co.melnoria.projects.domain.Bucket;
import co.melnoria.projects.domain.BucketElement;
import co.melnoria.projects.domain.MimeGroupNode;
import co.melnoria.projects.domain.ProjectCompany;
import co.melnoria.projects.domain.ProjectElement;
import co.melnoria.projects.domain.ProjectElementNode;
import co.melnoria.projects.domain.ProjectHotspot;
import co.melnoria.projects.domain.factory.ProjectElementUuidFactory;
import co.melnoria.projects.repository.ProjectsRepository;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.Set;
import java.util.stream.Collectors;
import org.apache.ibatis.session.ResultHandler;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.context.ApplicationContextAware;
import org.springframework.stereotype.Service;
import org.springframework.transaction.annotation.Transactional;

/**
 * Every public method runs in a transaction. The two read methods declare it read-only.
 */
@Service
@Transactional
public class ProjectElementService implements ApplicationContextAware {

  @Autowired
  private ProjectsRepository projectsRepository;

  @Autowired
  private LocalProjectCache localProjectCache;

  @Autowired
  private ZoomifyService zoomifyService;

  @Transactional(readOnly = true)
  public Map<String, Object> mapZoomifyScenes(
          ProjectMerged projectMerged,
          BaseProjectElement.ProjectElementId projectElementId
  ) {

    // Calls go through self() rather than this. A direct this-call would skip Spring's proxy and
    // whatever annotations it applies.
    ProjectElementService self = self();

    List<ZoomifyConfig> scenes = new ArrayList<>();
    List<ProjectElementNode> others = new ArrayList<>();

    // The exclusion map and downloaded set are loaded once before streaming, so each row is
    // resolved by lookup instead of its own query.
    Map<BaseBucketElement.BucketElementId, List<ProjectCompany>> exclusionMap = self.mapBucketElementExclusion(projectMerged);
    Set<BaseBucketElement.BucketElementId> downloadedSet = self.bucketElementDownloadedSet(projectMerged.getPartitionKey(), projectElementId.getProjectId());

    projectsRepository.listProjectElementNode(projectMerged.getPartitionKey(), projectElementId, null, projectMerged.getExclusionId(), resultContext -> {

      final ProjectElementNode node = resultContext.getResultObject();

      if (MimeTypes.hasBubble(node.getBucketElement())) {
        return;
      }

      // Elements missing from the exclusion map pass null to the setter.
      setBucketElementExclusionToElementNode(node, exclusionMap.get(node.getBucketElement().getId()));
      setBucketElementDownloadedToElementNode(node, downloadedSet.contains(node.getBucketElement().getId()));

      // Nodes without a location, or with an invalid plane, appear in neither result list.
      if (Objects.nonNull(node.getLocation()) && node.getLocation().isValidPlane()) {


        if (MimeTypes.hasZoomify(node.getBucketElement())) {
          final ZoomifyConfig zoomify = zoomifyService.resolveElementNodeConfiguration(projectMerged, node);
          // Nodes whose zoomify configuration resolves to null are left out of scenes.
          if (zoomify != null) {
            scenes.add(zoomify);
          }
        } else if (MimeTypes.hasBubble(node.getBucketElement())) {
          if (MimeTypes.RECAP.is(node.getBucketElement())) {
            if (!node.getBucketElement().getTruview().hasSymlink()) {
              return;
            }
          }
          others.add(node);
        }
      }
    });
    // Callers read the result by the keys "scenes" and "others"; both are always present, possibly
    // empty.
    final Map<String, Object> zoomifyScenes = new HashMap<>();
    zoomifyScenes.put("scenes", scenes);
    zoomifyScenes.put("others", others);
    return zoomifyScenes;
  }

  @Transactional(readOnly = true)
  public List<MimeGroupNodeStats> nodeStatistics(ProjectMerged projectMerged, String parentUuid) {
    List<MimeGroupNodeStats> stats = new ArrayList<>();
    ResultHandler<MimeGroupNode> handler = resultContext -> {
      final MimeGroupNode n = resultContext.getResultObject();
      // The ROOT group is skipped, so only its subgroups produce statistics.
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

    List<String> uuids = new ArrayList<>(bucketElements.size());
    List<ProjectElement> nodes = new ArrayList<>(bucketElements.size());

    for (BaseBucketElement bbe : bucketElements) { // can be placeholders

      // Each bucket element gets a fresh id, so the same input element listed twice becomes two
      // distinct nodes.
      final BaseProjectElement.ProjectElementId projectElementId = ProjectElementUuidFactory.projectElementId(projectId);
      uuids.add(projectElementId.getUuid());

      final ProjectElement projectElement = new ProjectElement();
      projectElement.setId(projectElementId);
      projectElement.setName(bbe.getName());
      projectElement.setBucketHash(bbe.getId().getBucketHash());
      projectElement.setBucketElementHash(bbe.getId().getHash());
      projectElement.setParentUuid(parentUuid);
      // Layer elements start with an axis degree of 0. Other elements keep it null.
      projectElement.setAxisDegree(MimeTypes.isLayer(bbe.getMimeType()) ? 0 : null);

      nodes.add(projectElement);
    }

    if (placeholderGeneration) {
      try {
        projectsRepository.placeholderDeclareTempTable();
        BulkStatement.execute(nodes, chunk -> projectsRepository.placeholderInsertTempTable(partitionKey, chunk));
        projectsRepository.placeholderMergeProjectElementTemp();
      } finally {
        // The placeholder temp table is dropped in finally, so a failed insert or merge does not
        // leave it behind.
        projectsRepository.placeholderDropTempTable();
      }
    } else {
      BulkStatement.execute(nodes, chunk -> projectsRepository.bulkInsertProjectElement(partitionKey, chunk));
    }

    // Rows are reread by the generated uuids so the result carries database-computed fields, then
    // sorted with nodeComparator.
    final List<ProjectElementNode> added = projectsRepository.listProjectElementNodeByIds(partitionKey, projectId, uuids);
    Collections.sort(added, Comparators.nodeComparator);

    return added;
  }

  public List<ProjectElementNode> deleteNodes(String partitionKey, String projectId, List<String> uuids) {

    // The expanded id list returned by listRecursiveProjectElementId is used for both the read and
    // the delete. The read comes first because the rows are gone after the delete.
    final List<String> uuidsToDelete = projectsRepository.listRecursiveProjectElementId(partitionKey, projectId, uuids, localProjectCache.getProjectExclusionId(partitionKey, projectId));
    final List<ProjectElementNode> deleted = projectsRepository.listProjectElementNodeByIds(partitionKey, projectId, uuidsToDelete);
    Collections.sort(deleted, Comparators.nodeComparator);

    projectsRepository.bulkDeleteProjectElement(partitionKey, projectId, uuidsToDelete);
    return deleted;
  }

  /**
   * Returns the bare node without exclusion or downloaded flags. Use selectProjectElementNode when
   * those are needed.
   */
  public ProjectElementNode selectProjectElementNodeEssential(
          ProjectMerged projectMerged,
          String elementUuid
  ) {
    return projectsRepository.selectProjectElementNode(projectMerged.getPartitionKey(), projectMerged.getId(), elementUuid);
  }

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


  public List<ProjectElementNode> listProjectElementNodeByIds(ProjectMerged projectMerged, List<String> elementUuids) {

    ProjectElementService self = self();

    List<ProjectElementNode> nodes = listProjectElementNodeByIdsLight(projectMerged, elementUuids);
    self.addBucketElementExclusionToElementNodes(projectMerged, nodes);
    self.addBucketElementDownloadedToElementNodes(projectMerged.getPartitionKey(), projectMerged.getId(), nodes);

    return nodes;
  }

  /**
   * Returns the nodes without exclusion or downloaded flags added.
   */
  public List<ProjectElementNode> listProjectElementNodeByIdsLight(ProjectMerged projectMerged, List<String> elementUuids) {

    List<ProjectElementNode> nodes = projectsRepository.listProjectElementNodeByIds(projectMerged.getPartitionKey(), projectMerged.getId(), elementUuids);
    return nodes;
  }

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

  public List<ProjectElementNode> listProjectElementNodeByHotspotId(
          ProjectMerged projectMerged,
          ProjectHotspot.ProjectHotspotId hotspotId,
          Set<String> elementUUidToExclude
  ) {

    ProjectElementService self = self();

    List<ProjectElementNode> elements = new ArrayList<>();
    projectsRepository.listProjectElementNodeByHotspotId(projectMerged.getPartitionKey(), projectMerged.getId(), hotspotId.getHotspotId(), projectMerged.getExclusionId(), result -> {

      final ProjectElementNode e = result.getResultObject();

      // A null exclusion set filters nothing. Filtering happens before enrichment, so only kept
      // nodes are enriched.
      if (Objects.nonNull(elementUUidToExclude) && elementUUidToExclude.contains(e.getId().getUuid())) {
        return;
      }

      elements.add(e);
    });

    self.addBucketElementExclusionToElementNodes(projectMerged, elements);
    self.addBucketElementDownloadedToElementNodes(projectMerged.getPartitionKey(), projectMerged.getId(), elements);

    return elements;
  }

  public Boolean canExchangeNode(String partitionKey, String projectId, ProjectElement ped) {

    final ProjectElementNode previous = projectsRepository.selectProjectElementNode(partitionKey, projectId, ped.getId().getUuid());
    final BucketElement bePrev = previous.getBucketElement();
    final BucketElement beNext = projectsRepository.selectBucketElement(partitionKey, ped.getBucketElement().getId());

    // Exchange is allowed when the layer kind stays the same, or when the node has no children. It
    // is refused only when the kind changes on a node that has children.
    if (MimeTypes.isLayer(beNext) == MimeTypes.isLayer(bePrev)) {
      return Boolean.TRUE;
    }

    // getChildren is a Boolean here, and a null value would fail on unboxing.
    if (!previous.getChildren()) {
      return Boolean.TRUE;
    }

    return Boolean.FALSE;
  }

  public Map<String, ProjectElementNode> exchangeNode(ProjectMerged projectMerged, ProjectElement ped) {

    ProjectElementService self = self();

    final String partitionKey = projectMerged.getPartitionKey();
    final String projectId = projectMerged.getId();

    final ProjectElementNode previous = projectsRepository.selectProjectElementNode(partitionKey, projectId, ped.getId().getUuid());

    final ProjectElement tobeUpdate = new ProjectElement();
    tobeUpdate.setName(ped.getBucketElement().getName());
    tobeUpdate.setId(ped.getId());
    tobeUpdate.setBucketElement(ped.getBucketElement());

    projectsRepository.exchangeProjectElement(partitionKey, tobeUpdate);
    final ProjectElementNode current = projectsRepository.selectProjectElementNode(partitionKey, projectId, ped.getId().getUuid());

    // se l'elemento e' una foto deve mantenere il flag location, altrimenti lo rimuovo
    if (Bucket.Type.MIME.equals(current.getBucketElement().getBucket().getType()) && MimeTypes.nonImage(current.getBucketElement().getMimeType())) {
      // The marker reset is persisted and also mirrored on the returned node, so the caller sees
      // it without rereading.
      tobeUpdate.setMarkerArrow(false);
      tobeUpdate.setMarkerDegree(null);
      projectsRepository.updateProjectElementMarkerDegree(partitionKey, tobeUpdate);
      current.setMarkerArrow(false);
      current.setMarkerDegree(null);
    }

    // The previous node is returned as read before the exchange and is not enriched.
    self.addBucketElementDownloadedToElementNode(partitionKey, projectId, current);
    self.addBucketElementExclusionToElementNode(projectMerged, current);

    return new HashMap() {
      {
        put("previous", previous);
        put("current", current);
      }
    };
  }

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

  public List<ProjectElementNode> swapPlaceholders(String partitionKey, String projectId, SwapPlaceholderRequest swapRequest) {

    try {
      projectsRepository.placeholderSwapDeclareTempTable();
      projectsRepository.placeholderSwapInsertTempTable(partitionKey, swapRequest.elements);
      projectsRepository.placeholderSwapProjectElementTemp();
      self().removePlaceholders(partitionKey, projectId, swapRequest.placeholderUuids);
    } catch (Throwable t) {
      // Wrapping every Throwable in a RuntimeException lets Spring's default rule (roll back on
      // unchecked exceptions) undo the swap, including when the cause is a checked exception.
      throw new RuntimeException(t);
    } finally {
      // The temp table is dropped in finally so a failed swap does not leave it behind for the
      // next call on the same connection.
      projectsRepository.placeholderSwapDropTempTable();
    }

    // The result is reread by the new element uuids after the placeholders have been removed.
    List<String> uuids = swapRequest.elements.stream().map(p -> p.getId().getUuid()).collect(Collectors.toList());
    final List<ProjectElementNode> located = projectsRepository.listProjectElementNodeByIds(partitionKey, projectId, uuids);
    Collections.sort(located, Comparators.nodeComparator);
    return located;
  }

  public void removePlaceholders(String partitionKey, String projectId, List<String> uuids) {
    BulkStatement.execute(uuids, chunk -> projectsRepository.bulkDeleteProjectElement(partitionKey, projectId, chunk));
  }

  /**
   * Both flags default to false, so an unset request removes the source scans and replaces their
   * tags and exclusions.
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
     * isRemove and isReplaceAux are the negations of the retain flags.
     */
    public boolean isRemove() {
      return !isRetain();
    }

    public boolean isReplaceAux() {
      return !isRetainAux();
    }
  }

  public List<ProjectElementNode> swapScans(String partitionKey, String projectId, SwapScansRequest swapRequest) {
    try {
      projectsRepository.swapScansDeclareTempTable();
      projectsRepository.swapScansInsertTempTable(partitionKey, projectId, swapRequest.swaps);
      projectsRepository.swapScansMergeFromTo();

      if (swapRequest.isReplaceAux()) {
        projectsRepository.swapScansUpdateCustom();
        projectsRepository.swapScansTruncateTags();
        // Tags and exclusions are truncated before they are reinserted; swapping these steps would
        // clear the rows just inserted.
        projectsRepository.swapScansTruncateExclusions();
        projectsRepository.swapScansInsertTags();
        projectsRepository.swapScansInsertExclusions();
      }

      // With retain unset, the source scan elements are deleted in chunks. With retain set, they
      // are merged back from the targets and kept.
      if (swapRequest.isRemove()) {
        List<String> fromUuids = swapRequest.swaps.stream().map(ProjectsRepository.SwapScans::getFromUuid).collect(Collectors.toList());
        BulkStatement.execute(fromUuids, chunk -> {
          projectsRepository.bulkDeleteProjectElement(partitionKey, projectId, chunk);
        });
      } else {
        projectsRepository.swapScansMergeToFrom();
      }
    } catch (Throwable t) {
      // Checked failures are rethrown unchecked so the class-level transaction rolls back the
      // partial merge, tag and exclusion changes.
      throw new RuntimeException(t);
    } finally {
      projectsRepository.swapScansDropTempTable();
    }

    // The result is reread by target uuid, so it shows the state after the merge and any deletion.
    List<String> toUuids = swapRequest.swaps.stream().map(ProjectsRepository.SwapScans::getToUuid).collect(Collectors.toList());
    final List<ProjectElementNode> located = projectsRepository.listProjectElementNodeByIds(partitionKey, projectId, toUuids);
    Collections.sort(located, Comparators.nodeComparator);
    return located;
  }

  /**
   * Excludes BucketElement updates
   */
  public ProjectElementNode moveNode(ProjectMerged projectMerged, ProjectElement ped) {

    ProjectElementService self = self();

    final String partitionKey = projectMerged.getPartitionKey();
    final String projectId = projectMerged.getId();

    final ProjectElementNode old = projectsRepository.selectProjectElementNode(partitionKey, projectId, ped.getId().getUuid());

    // A move is written only when the parent actually changes. Otherwise the stored node is
    // returned with its flags added and nothing is written.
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

    // Unlike the other bulk operations, the moved nodes are returned in repository order and are
    // not sorted.
    List<String> uuids = projectElements.stream().map(p -> p.getId().getUuid()).collect(Collectors.toList());
    List<ProjectElementNode> moved = projectsRepository.listProjectElementNodeByIds(partitionKey, projectId, uuids);

    self.addBucketElementExclusionToElementNodes(projectMerged, moved);
    self.addBucketElementDownloadedToElementNodes(partitionKey, projectId, moved);

    return moved;
  }

  public ProjectElementNode updateNodeLocation(ProjectMerged projectMerged, ProjectElement ped) {

    ProjectElementService self = self();

    String partitionKey = projectMerged.getPartitionKey();
    String projectId = projectMerged.getId();

    BucketElement be = projectsRepository.selectBucketElementByElementUuid(partitionKey, ped.getId());
    // The original marker degree comes from the EXIF GPS direction, truncated by intValue (for
    // example 123.7 becomes 123). It is null when the direction is absent.
    ped.setMarkerDegreeOrig(Optional.ofNullable(be.getExif().getGps().getDirection()).map(d -> d.intValue()).orElse(null));

    projectsRepository.updateProjectElementLocation(partitionKey, ped);
    final ProjectElementNode current = projectsRepository.selectProjectElementNode(partitionKey, projectId, ped.getId().getUuid());

    self.addBucketElementExclusionToElementNode(projectMerged, current);
    self.addBucketElementDownloadedToElementNode(partitionKey, projectId, current);

    return current;
  }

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

  public Optional<LayerLocatorService> selectLayerLocatorService(
          ProjectMerged merged,
          String elementUuid
  ) {

    final ProjectElementNode layer = projectsRepository.selectProjectElementNode(merged.getPartitionKey(), merged.getId(), elementUuid);
    // Empty only when no node exists for the uuid.
    if (layer != null) {
      final ZoomifyOptions zoomifyConfig = zoomifyService
              .resolveElementNodeConfiguration(merged, layer)
              .getOptions();

      final LayerLocatorService locatorService = new LayerLocatorService(layer, zoomifyConfig);
      return Optional.of(locatorService);
    }
    return Optional.empty();
  }

}
