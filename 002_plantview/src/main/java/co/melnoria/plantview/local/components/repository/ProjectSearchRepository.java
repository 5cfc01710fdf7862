/*
 * Declares search queries over a project's hotspot links, hotspots and elements, each filtered by
 * partition key and project id plus a shared set of tag and exclusion criteria. Each query comes
 * as two overloads with one name. The list form collects every match. The form with a trailing
 * ResultHandler returns nothing and hands rows to the handler one at a time, which keeps large
 * results out of memory. Because the overloads share a method name, MyBatis resolves both to a
 * single mapped statement, so their SQL cannot differ.
 */
package co.melnoria.plantview.local.components.repository;

import co.melnoria.projects.domain.ProjectElement;
import co.melnoria.projects.domain.ProjectHotspot;
import co.melnoria.projects.domain.ProjectHotspotLink;
import co.melnoria.projects.repository.ProjectsRepository;

import java.util.Collection;
import java.util.List;

import org.apache.ibatis.annotations.Param;
import org.apache.ibatis.session.ResultHandler;

/**
 * The exclusion criteria use the ExclusionTarget type nested in ProjectsRepository, so both
 * repositories pass the same enum-like values.
 */
public interface ProjectSearchRepository {

    /*
     * link
     */

    List<ProjectHotspotLink> searchProjectHotspotLink(@Param("partitionKey") String partitionKey,
                                                      @Param("projectId") String projectId,
                                                      @Param("term") String term,
                                                      @Param("notags") boolean notags,
                                                      @Param("tags") Collection<String> tags,
                                                      @Param("exclusionTarget") ProjectsRepository.ExclusionTarget exclusionTarget,
                                                      @Param("exclusionView") String exclusionView,
                                                      @Param("noexclusions") boolean noexclusions,
                                                      @Param("exclusions") Collection<String> exclusions,
                                                      @Param("exclusionId") String exclusionId);

    void searchProjectHotspotLink(@Param("partitionKey") String partitionKey,
                                                      @Param("projectId") String projectId,
                                                      @Param("term") String term,
                                                      @Param("notags") boolean notags,
                                                      @Param("tags") Collection<String> tags,
                                                      @Param("exclusionTarget") ProjectsRepository.ExclusionTarget exclusionTarget,
                                                      @Param("exclusionView") String exclusionView,
                                                      @Param("noexclusions") boolean noexclusions,
                                                      @Param("exclusions") Collection<String> exclusions,
                                                      @Param("exclusionId") String exclusionId,
                                                      ResultHandler<ProjectHotspotLink> handler);

    /*
     * hotspot
     */

    List<ProjectHotspot> searchProjectHotspot(@Param("partitionKey") String partitionKey,
                                              @Param("projectId") String projectId,
                                              @Param("term") String term,
                                              @Param("notags") boolean notags,
                                              @Param("tags") Collection<String> tags,
                                              @Param("exclusionTarget") ProjectsRepository.ExclusionTarget exclusionTarget,
                                              @Param("exclusionView") String exclusionView,
                                              @Param("noexclusions") boolean noexclusions,
                                              @Param("exclusions") Collection<String> exclusions,
                                              @Param("exclusionId") String exclusionId);

    /**
     * notags and noexclusions are booleans separate from the tags and exclusions collections; the
     * statement receives each independently, so setting a flag does not clear or replace its
     * collection.
     */
    void searchProjectHotspot(@Param("partitionKey") String partitionKey,
                              @Param("projectId") String projectId,
                              @Param("term") String term,
                              @Param("notags") boolean notags,
                              @Param("tags") Collection<String> tags,
                              @Param("exclusionTarget") ProjectsRepository.ExclusionTarget exclusionTarget,
                              @Param("exclusionView") String exclusionView,
                              @Param("noexclusions") boolean noexclusions,
                              @Param("exclusions") Collection<String> exclusions,
                              @Param("exclusionId") String exclusionId,
                              ResultHandler<ProjectHotspot> handler);


    /**
     * Looks hotspots up by a collection of ids instead of a term and tags, while keeping the same
     * exclusion parameters; a null or empty hotspotIds is passed to the statement as given.
     */
    List<ProjectHotspot> searchProjectHotspotByHotspotId(@Param("partitionKey") String partitionKey,
                                                          @Param("projectId") String projectId,
                                                          @Param("hotspotIds") Collection<String> hotspotIds,
                                                          @Param("exclusionTarget") ProjectsRepository.ExclusionTarget exclusionTarget,
                                                          @Param("exclusionView") String exclusionView,
                                                          @Param("noexclusions") boolean noexclusions,
                                                          @Param("exclusions") Collection<String> exclusions,
                                                          @Param("exclusionId") String exclusionId);

    /**
     * Handler form of the id lookup: MyBatis calls the handler once per matching row, and the
     * method itself returns nothing.
     */
    void searchProjectHotspotByHotspotId(@Param("partitionKey") String partitionKey,
                              @Param("projectId") String projectId,
                              @Param("hotspotIds") Collection<String> hotspotIds,
                              @Param("exclusionTarget") ProjectsRepository.ExclusionTarget exclusionTarget,
                              @Param("exclusionView") String exclusionView,
                              @Param("noexclusions") boolean noexclusions,
                              @Param("exclusions") Collection<String> exclusions,
                              @Param("exclusionId") String exclusionId,
                              ResultHandler<ProjectHotspot> handler);


    /*
     * element
     */

    List<ProjectElement> searchProjectElement(@Param("partitionKey") String partitionKey,
                                              @Param("projectId") String projectId,
                                              @Param("term") String term,
                                              @Param("notags") boolean notags,
                                              @Param("tags") Collection<String> tags,
                                              @Param("exclusionTarget") ProjectsRepository.ExclusionTarget exclusionTarget,
                                              @Param("exclusionView") String exclusionView,
                                              @Param("noexclusions") boolean noexclusions,
                                              @Param("exclusions") Collection<String> exclusions,
                                              @Param("exclusionId") String exclusionId);

    /**
     * The element search mirrors the hotspot search parameter for parameter, so a change to the
     * filter list means changing every search signature and its statement together.
     */
    void searchProjectElement(@Param("partitionKey") String partitionKey,
                              @Param("projectId") String projectId,
                              @Param("term") String term,
                              @Param("notags") boolean notags,
                              @Param("tags") Collection<String> tags,
                              @Param("exclusionTarget") ProjectsRepository.ExclusionTarget exclusionTarget,
                              @Param("exclusionView") String exclusionView,
                              @Param("noexclusions") boolean noexclusions,
                              @Param("exclusions") Collection<String> exclusions,
                              @Param("exclusionId") String exclusionId,
                              ResultHandler<ProjectElement> handler);

}
