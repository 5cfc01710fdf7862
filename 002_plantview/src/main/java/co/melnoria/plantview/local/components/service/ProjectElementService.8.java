package co.melnoria.plantview.local.components.service;
import co.melnoria.components.jdbc.ibatis.LogResultHandler;
import co.melnoria.components.jdbc.statement.BulkStatement;
import co.melnoria.components.time.TimeUtils;
import co.melnoria.e57.Scale;
import co.melnoria.plantview.local.components.ProjectMerged;
import co.melnoria.plantview.local.components.io.mimetype.MimeTypes;
import co.melnoria.plantview.local.components.repository.LocalProjectRepository;
import co.melnoria.plantview.local.components.session.LocalProjectCache;
import co.melnoria.plantview.local.web.interceptor.BucketElementFunctions;
import co.melnoria.projects.domain.BaseBucketElement;
import co.melnoria.projects.domain.BucketElement;
import co.melnoria.projects.domain.BucketElementExclusion;
import co.melnoria.projects.domain.BucketElementTag;
import co.melnoria.projects.domain.Custom;
import co.melnoria.projects.domain.ProjectElementNode;
import co.melnoria.projects.domain.ProjectFilter;
import co.melnoria.projects.domain.ProjectHotspot;
import co.melnoria.projects.domain.ProjectHotspotExclusion;
import co.melnoria.projects.domain.ProjectHotspotTag;
import co.melnoria.projects.domain.ProjectPreset;
import co.melnoria.projects.repository.ProjectsRepository;

import java.time.LocalDate;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.TreeSet;
import java.util.stream.Collectors;
import java.util.stream.Stream;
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
public class ProjectElementService implements ApplicationContextAware {

  protected static final Logger logger = LoggerFactory.getLogger(ProjectElementService.class);

  @Autowired
  private ProjectsRepository projectsRepository;

  @Autowired
  private LocalProjectCache localProjectCache;

  @Autowired
  private LocalProjectRepository localProjectRepository;

  @Autowired
  private ProjectFilterService filterService;

  @Autowired
  private ProjectPresetService presetService;

  private ApplicationContext applicationContext;

  private BucketElementFunctions beFunc = new BucketElementFunctions();

  public List<BucketElement> updateBucketElementTag(String partitionKey, String projectId,
                                                    List<BucketElementTag> tagsToAdd, List<BucketElementTag> tagsToDelete) {
    final ProjectElementService self = self();
    // Inserts run before deletes. A tag present in both lists ends up deleted.
    if (Objects.nonNull(tagsToAdd) && !tagsToAdd.isEmpty()) {
      BulkStatement.execute(tagsToAdd, chunck -> {
        projectsRepository.bulkInsertBucketElementTag(partitionKey, chunck);
      });
    } else {
      // Null or empty input becomes an empty list so the concat below never meets null.
      tagsToAdd = Collections.emptyList();
    }
    if (Objects.nonNull(tagsToDelete) && !tagsToDelete.isEmpty()) {
      BulkStatement.execute(tagsToDelete, chunck -> {
        projectsRepository.bulkDeleteBucketElementTag(partitionKey, projectId, chunck);
      });
    } else {
      tagsToDelete = Collections.emptyList();
    }
    List<BaseBucketElement.BucketElementId> beids = Stream
        .concat(tagsToAdd.stream(), tagsToDelete.stream()).map(bet -> {
          return BaseBucketElement.BucketElementId.with(bet.getProjectId(), bet.getBucketHash(),
              bet.getBucketElementHash());
        }).filter(new TreeSet<>()::add).collect(Collectors.toList());
    if (beids.isEmpty()) {
      return Collections.emptyList();
    }
    // Elements are re-read after the writes so the caller gets their current state, including
    // every touched id from either list.
    List<BucketElement> bucketElements = self.listBucketElementByIds(partitionKey, projectId, beids);
    self.addBucketElementExclusionToBucketElements(
        localProjectCache.getProject(partitionKey, projectId), bucketElements);
    return bucketElements;
  }

  public List<BucketElement> deleteBucketElementTagAll(String partitionKey, String projectId,
                                                       List<BaseBucketElement.BucketElementId> beids) {
    if (Objects.nonNull(beids) && !beids.isEmpty()) {
      BulkStatement.execute(beids, chunck -> {
        projectsRepository.bulkDeleteBucketElementTagAll(partitionKey, projectId, chunck);
      });
      // Returns the re-read elements without attaching exclusions, unlike updateBucketElementTag.
      return self().listBucketElementByIds(partitionKey, projectId, beids);
    }
    return Collections.emptyList();
  }

  /**
   * The temp table is declared, filled in chunks, then merged into the real exclusions. The
   * symlink deletes run last so they see the merged result.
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
      // Dropped in finally so a failed insert or merge does not leave the temp table behind for
      // the next declare.
      projectsRepository.dropBucketElementExclusionTempTable();
    }
  }

  /**
   * Same temp-table sequence as the delete. The symlink inserts follow the merge so they can build
   * on the rows it added.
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
   * Both lists start empty so isMixed cannot hit null unless a setter stores null. toString
   * tolerates that case.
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
     * True only when one update produced both bucket elements and hotspots.
     */
    public boolean isMixed() {
      return !bucketElements.isEmpty() && !projectHotspots.isEmpty();
    }

    @Override
    public String toString() {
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
    // Deletes run before inserts. An exclusion in both lists is therefore removed and then
    // re-added.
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
    List<BaseBucketElement.BucketElementId> beids = Stream
        .concat(exclusionsToAdd.stream(), exclusionsToDelete.stream()).map(bet -> {
          return BaseBucketElement.BucketElementId.with(bet.getProjectId(), bet.getBucketHash(),
              bet.getBucketElementHash());
        }).filter(new TreeSet<>()::add).collect(Collectors.toList());
    // Only the bucketElements side of the result is filled here. projectHotspots stays empty.
    if (!beids.isEmpty()) {
      List<BucketElement> bucketElements =
          self.listBucketElementByIds(partitionKey, projectId, beids);
      self.addBucketElementExclusionToBucketElements(
          localProjectCache.getProject(partitionKey, projectId), bucketElements);
      result.bucketElements = bucketElements;
    }
    return result;
  }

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

  public List<BucketElement> updateBucketElementCustom(String partitionKey, String projectId,
                                                       Custom custom,
                                                       List<BaseBucketElement.BucketElementId> beids) {
    // An empty id list skips all writes. A null list is not accepted here, unlike the other update
    // methods.
    if (beids.isEmpty()) {
      return Collections.emptyList();
    }
    final ProjectElementService self = self();
    // Overwrites the project id on the caller's own id objects, so every chunk and the re-read
    // below target this project.
    beids.stream().forEach(beid -> beid.setProjectId(projectId));
    BulkStatement.execute(beids, chunck -> {
      projectsRepository.bulkUpdateBucketElementCustom(partitionKey, projectId, custom, chunck);
    });
    List<BucketElement> bucketElements = self.listBucketElementByIds(partitionKey, projectId, beids);
    self.addBucketElementExclusionToBucketElements(
        localProjectCache.getProject(partitionKey, projectId), bucketElements);
    return bucketElements;
  }

  public List<ProjectHotspot> updateProjectHotspotTag(String partitionKey, String projectId,
                                                      String exclusionId,
                                                      List<ProjectHotspotTag> tagsToAdd,
                                                      List<ProjectHotspotTag> tagsToDelete) {
    final ProjectElementService self = self();
    // Unlike bucket element tags, deletes run before inserts here. A tag present in both lists
    // ends up present.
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
    // Hotspot ids are deduplicated in first-seen order, as for bucket element ids.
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
   * projectId is not used by the temp-table steps below; rows are scoped by partitionKey and the
   * temp rows themselves.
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

  @Transactional
  public void insertProjectHotspotExclusions(String partitionKey, String projectId,
                                             List<ProjectHotspotExclusion> exclusionsToAdd) {
    try {
      projectsRepository.declareProjectHotspotExclusionTempTable();
      BulkStatement.execute(exclusionsToAdd, chunck -> {
        projectsRepository.bulkInsertProjectHotspotExclusionTemp(partitionKey, chunck);
      });
      // Only the merge runs here. Hotspot exclusions have no symlink follow-up steps.
      projectsRepository.mergeProjectHotspotExclusion();
    } finally {
      projectsRepository.dropProjectHotspotExclusionTempTable();
    }
  }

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
    // Ids from both lists are read back, so hotspots that just lost an exclusion are refreshed
    // too.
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

  public List<ProjectHotspot> deleteProjectHotspotExclusionAll(String partitionKey,
                                                               String projectId,
                                                               List<String> hotspotIds) {
    if (Objects.nonNull(hotspotIds) && !hotspotIds.isEmpty()) {
      BulkStatement.execute(hotspotIds, chunck -> {
        projectsRepository.bulkDeleteProjectHotspotExclusionAll(partitionKey, projectId, chunck);
      });
      // A null exclusion id is passed, as in updateProjectHotspotExclusion.
      return self().listHotspotByIds(partitionKey, projectId, null, hotspotIds);
    }
    return Collections.emptyList();
  }

  @Transactional(readOnly = true)
  public Map<String, List<?>> listProjectCustomProperties(ProjectMerged projectMerged) {
    return self().listProjectCustomProperties(projectMerged, false);
  }

  /**
   * Results are streamed through a ResultHandler, so the elements are never held in one list. Only
   * the distinct dates and altitudes are kept.
   */
  @Transactional(readOnly = true)
  public Map<String, List<?>> listProjectCustomProperties(ProjectMerged projectMerged,
                                                          boolean intree) {
    Map<String, List<?>> properties = new HashMap<>();
    List<LocalDate> availableDates = new ArrayList<LocalDate>();
    Set<String> availableAltitudes = new HashSet<String>();
    // The project altitude is handed to getAltitude as an offset for each element's altitude.
    final Double offset = projectMerged.getAltitude();
    ResultHandler<BucketElement> elementHandler = contex -> {
      BucketElement bucketElement = (BucketElement) contex.getResultObject();
      handleCustomDate(availableDates, beFunc.getDate(bucketElement));
      handleCustomAltitude(availableAltitudes, beFunc.getAltitude(bucketElement, offset));
    };
    // intree limits the scan to elements the project tree uses. Otherwise every element of the
    // project is scanned.
    if (intree) {
      projectsRepository.listBucketElementUsed(projectMerged.getPartitionKey(),
          projectMerged.getId(), projectMerged.getExclusionId(), elementHandler);
    } else {
      projectsRepository.listBucketElement(projectMerged.getPartitionKey(),
          BaseBucketElement.BucketElementId.with(projectMerged.getId()), projectMerged.getExclusionId(),
          elementHandler);
    }

    // Dates are collected unsorted and made unique by contains, then sorted once here.
    Collections.sort(availableDates);
    properties.put("dates", availableDates);
    properties.put("altitudes", convertCustomAltitudes(availableAltitudes));
    return properties;
  }

  public Map<String, Object> bootProjectFilter(ProjectMerged merged) {
    ProjectElementService self = self();
    Map<String, Object> bootData = new HashMap<>();
    bootData.put("filter", filterService.selectProjectFilter(merged.getAccountId(), merged.getId()));
    bootData.put("presets", presetService.listProjectPreset(merged.getAccountId(), merged.getId(), ProjectPreset.Type.P));
    bootData.put("mimeGroups", self.listMimeGroupProject(merged));
    bootData.put("buckets", self.listBucketProject(merged));
    bootData.put("tags", self.listProjectTagUsed(merged));
    // The exclusions key is present only when the project can handle exclusions. Callers must
    // allow for it being absent.
    if (merged.canHandleExclusion()) {
      bootData.put("exclusions", localProjectRepository.listProjectCompanyShareOwnerWithExclusion(
          merged.getPartitionKey(), merged.getId(), null));
    }
    // The boot data always uses the in-tree variant of the custom properties.
    bootData.put("custom", self.listProjectCustomProperties(merged, true));
    return bootData;
  }

  public Map<String, Object> bootProjectFilterAdapter(ProjectMerged merged) {
    Map<String, Object> bootData = new HashMap<>();
    ProjectFilter projectFilter = filterService.selectProjectFilter(merged.getAccountId(), merged.getId());
    bootData.put("filter", projectFilter);
    // The preset key is added only when the filter refers to a preset.
    if (projectFilter.getPresetId() != null) {
      ProjectPreset projectPreset = presetService.selectProjectPreset(merged.getAccountId(), merged.getId(), projectFilter.getPresetId());
      bootData.put("preset", projectPreset);
    }
    return bootData;
  }

  private static final DateTimeFormatter CUSTOM_DATE_FORMATTER =
      DateTimeFormatter.ofPattern("yyyy-MM-dd");

  private void handleCustomDate(List<LocalDate> availableDates, Date date) {
    if (date!=null) {
      LocalDate ldate = TimeUtils.toLocalDate(date);
      String fdate = ldate.format(CUSTOM_DATE_FORMATTER);
      // The epoch day is treated as no date and never offered as a choice.
      if (!"1970-01-01".equals(fdate)) {
        if (!availableDates.contains(ldate)) {
          availableDates.add(ldate);
        }
      }
    }
  }

  private void handleCustomAltitude(Set<String> availableAltitudes, Double altitude) {
    if (altitude!=null) {
      // Altitudes are reduced to a decimeter-scaled string, so values that render the same
      // collapse into one set entry.
      String scaled = Scale.DECIMETER.getScaledString(altitude.floatValue());
      availableAltitudes.add(scaled);
    }
  }

  private List<Double> convertCustomAltitudes(Set<String> availableAltitudes) {
    // The strings are parsed back and sorted numerically, because string order would misplace
    // values with different digit counts.
    return availableAltitudes.stream().map(Double::parseDouble).sorted().collect(Collectors.toList());
  }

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

  @Override
  public void setApplicationContext(ApplicationContext applicationContext)
      throws BeansException {
    this.applicationContext = applicationContext;
  }

  private ProjectElementService self() {
    return applicationContext.getBean(ProjectElementService.class);
  }

  /**
   * Runs the query with a handler that logs its rows. Any Throwable is caught and logged with the
   * query text, so a failing query never reaches the caller.
   */
  public void logQuery(String query) {
    try {
      projectsRepository.query(query, (ResultHandler) new LogResultHandler());
    } catch (Throwable t) {
      logger.error(query, t);
    }
  }

}
