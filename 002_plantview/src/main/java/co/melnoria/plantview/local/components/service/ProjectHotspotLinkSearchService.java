/*
 * Lists the links of one hotspot in a merged project, and searches the bucket elements reached
 * through those links. The listing path loads links from the repository by a hotspot id scoped to
 * the project and sorts them; it can then reduce them to their bucket elements. The search path
 * turns a request into tag and exclusion filters and loads each element's exclusions up front. It
 * then streams matching rows from the repository through a result handler, which drops rows that
 * fail the filters and collects the rest; a second overload groups that result by folder. Both
 * repository calls receive the merged project's partition key and exclusion id.
 */
package co.melnoria.plantview.local.components.service;

import co.melnoria.components.string.StringComparators;
import co.melnoria.plantview.local.components.ProjectMerged;
import co.melnoria.plantview.local.components.session.Comparators;
import co.melnoria.projects.domain.BaseBucketElement;
import co.melnoria.projects.domain.BucketElement;
import co.melnoria.projects.domain.ProjectCompany;
import co.melnoria.projects.domain.ProjectHotspot;
import co.melnoria.projects.domain.ProjectHotspotLink;
import co.melnoria.projects.repository.ProjectsRepository;
import co.melnoria.projects.util.FilterAndOpUtils;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.TreeMap;
import java.util.stream.Collectors;

import org.apache.ibatis.session.ResultHandler;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;
import org.springframework.transaction.annotation.Transactional;

@Service
@Transactional
public class ProjectHotspotLinkSearchService {

  @Autowired
  private ProjectsRepository projectsRepository;
  @Autowired
  private ProjectElementService elementService;

  /**
   * Holds the search criteria. Tags with tagsAndOp, and exclusions with exclusionsAndOp, are
   * paired into filter options by the two helpers at the end of the class; all other fields go to
   * the repository query unchanged.
   */
  public static class BucketElementSearchRequest {

    private String hotspotId;
    private List<String> tags;
    private boolean tagsAndOp;
    /**
     * Only PLAIN makes the result handler check exclusions again in memory for each row; whatever
     * the value, it is also passed to the query.
     */
    private ProjectsRepository.ExclusionTarget exclusionTarget;
    private String exclusionView;
    private List<String> exclusions;
    private boolean exclusionsAndOp;
    private List<String> buckets;
    private List<String> mimeGroups;
    private String name;

    public String getHotspotId() {
      return hotspotId;
    }
    public void setHotspotId(String hotspotId) {
      this.hotspotId = hotspotId;
    }
    public List<String> getTags() {
      return tags;
    }
    public void setTags(List<String> tags) {
      this.tags = tags;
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
    public List<String> getExclusions() {
      return exclusions;
    }
    public void setExclusions(List<String> exclusions) {
      this.exclusions = exclusions;
    }
    public boolean isExclusionsAndOp() {
      return exclusionsAndOp;
    }
    public void setExclusionsAndOp(boolean exclusionsAndOp) {
      this.exclusionsAndOp = exclusionsAndOp;
    }
    public List<String> getBuckets() {
      return buckets;
    }
    public void setBuckets(List<String> buckets) {
      this.buckets = buckets;
    }
    public List<String> getMimeGroups() {
      return mimeGroups;
    }
    public void setMimeGroups(List<String> mimeGroups) {
      this.mimeGroups = mimeGroups;
    }
    public String getName() {
      return name;
    }
    public void setName(String name) {
      this.name = name;
    }

    /**
     * Reads the fields at call time, so set tags and tagsAndOp before calling it.
     */
    public FilterAndOpUtils.FilterOptionTag filterOptionTag() {
      return new FilterAndOpUtils.FilterOptionTag(tags, tagsAndOp);
    }

    public FilterAndOpUtils.FilterOptionExclusion filterOptionExclusion() {
      return new FilterAndOpUtils.FilterOptionExclusion(exclusions, exclusionsAndOp);
    }
  }

  /**
   * Sorts, in place, the list the repository returned, using Comparators.hotspotLinkComparator.
   */
  public List<ProjectHotspotLink> listHotspotLink(ProjectMerged merged,
      String hotspotId) {
    List<ProjectHotspotLink> links = rawListHotspotLink(merged, hotspotId);
    links.sort(Comparators.hotspotLinkComparator);
    return links;
  }

  /**
   * Keeps the sorted link order and returns one element per link, so two links to the same element
   * give two entries.
   */
  public List<BucketElement> listHotspotLinkBucketElement(ProjectMerged merged,
      String hotspotId) {
    List<ProjectHotspotLink> links = listHotspotLink(merged, hotspotId);
    return links.stream().map(ProjectHotspotLink::getBucketElement)
      .collect(Collectors.toList());
  }

  /**
   * @param merged
   *          - Project to search in.
   * @param searchRequest
   *          - Selection criteria.
   * @return a list of elements matched by the criteria.
   */
  public List<BucketElement> searchHotspotLinkBucketElement(ProjectMerged merged,
      BucketElementSearchRequest searchRequest) {
    List<BucketElement> elements = new ArrayList<>();
    FilterAndOpUtils.FilterOptionTag filterTag = searchRequest.filterOptionTag();
    FilterAndOpUtils.FilterOptionExclusion filterExclusion = searchRequest.filterOptionExclusion();
    // The map is loaded once before the query, so each row needs only a lookup; an element with no
    // entry gets null exclusions.
    Map<BaseBucketElement.BucketElementId, List<ProjectCompany>> exclusionsMap = elementService.mapBucketElementExclusion(merged);

    // Called once for each row the query produces, and closes over the filters, the map and the
    // output list. The tag check runs first, so rows it rejects skip the exclusion work.
    ResultHandler<BucketElement> resultHandler = context -> {
      BucketElement element = context.getResultObject();
      if (filterTag.andOpSkip(element.getTags()))
        return;
      // Must come before the exclusion check, because that check reads the exclusions set here.
      element.setExclusions(exclusionsMap.get(element.getId()));
      // For any other target the row is kept once it passes the tag check.
      if (ProjectsRepository.ExclusionTarget.PLAIN.equals(searchRequest.getExclusionTarget())
          && filterExclusion.andOpSkip(element.getExclusions()))
        return;
      elements.add(element);
    };

    // Each filter is sent both as its option ids and as a hasNoOptions flag. Rows are pushed into
    // the handler during this call, so the list is filled, in query order and unsorted, by the
    // time the call returns.
    projectsRepository.searchBucketElementHotspotLink(merged.getPartitionKey(),
        merged.getId(),
        searchRequest.getHotspotId(),
        filterTag.hasNoOptions(),
        filterTag.getOptionIds(),
        searchRequest.getExclusionTarget(),
        searchRequest.getExclusionView(),
        filterExclusion.hasNoOptions(),
        filterExclusion.getOptionIds(),
        searchRequest.getBuckets(),
        searchRequest.getMimeGroups(),
        searchRequest.getName(),
        merged.getExclusionId(),
        resultHandler
        );

    return elements;
  }

  /**
   * groupBy is case-insensitive and only "folder" is accepted. Null throws NullPointerException
   * before any search runs; any other value throws IllegalArgumentException, but only after the
   * search has run.
   */
  public Map<?, List<BucketElement>> searchHotspotLinkBucketElement(
      ProjectMerged merged, BucketElementSearchRequest searchRequest, String groupBy) {
    Objects.requireNonNull(groupBy, "groupBy cannot be null");
    List<BucketElement> elements = searchHotspotLinkBucketElement(merged, searchRequest);

    switch(groupBy.toLowerCase()) {
      case "folder": {
        // Keys are the hash of each element's bucket id, ordered by the natural string comparator
        // in a TreeMap. Each group is collected into its own ArrayList and then sorted with
        // baseBucketElementComparator.
        Map<String, List<BucketElement>> grouped = elements.stream().collect(
            Collectors.groupingBy(e -> e.getBucket().getId().getHash(),
                () -> new TreeMap<>(StringComparators.getNaturalComparator()),
                Collectors.collectingAndThen(Collectors.toCollection(ArrayList::new), l -> {
                  l.sort(Comparators.baseBucketElementComparator);
                  return l;
              })
          ));
        return grouped;
      }
      default:
        throw new IllegalArgumentException("Invalid groupBy value");
    }
  }

  /**
   * The hotspot id is combined with the merged project's id, so the same hotspot id in another
   * project does not match. The result is unsorted, and listHotspotLink sorts it in place, so the
   * repository's list must accept sorting.
   */
  protected List<ProjectHotspotLink> rawListHotspotLink(ProjectMerged merged,
      String hotspotId) {
    ProjectHotspot.ProjectHotspotId hId = ProjectHotspot.ProjectHotspotId.with(merged.getId(), hotspotId);
    return projectsRepository.listProjectHotspotLinkByHotspotId(
        merged.getPartitionKey(),
        hId,
        merged.getExclusionId()
      );
  }
}
