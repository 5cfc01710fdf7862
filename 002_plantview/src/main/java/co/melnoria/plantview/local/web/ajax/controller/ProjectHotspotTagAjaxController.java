/*
 * Exposes AJAX endpoints that attach tags to project hotspots, detach them, and change them in
 * bulk. Each endpoint hands the work to ProjectElementService and wraps the outcome in a
 * ResponseWrapper. The per-hotspot PUT and DELETE take a list of tag ids and return the resulting
 * hotspot-tag links, reduced to their ProjectTag by pht2pt. The project-level POST and DELETE
 * first resolve the merged project from LocalProjectCache, so the service gets its partition key
 * and exclusion id, and they return hotspots. Every service failure is caught as a Throwable,
 * logged, and reported through the wrapper's code and message.
 */
package co.melnoria.plantview.local.web.ajax.controller;

import co.melnoria.components.annotations.web.WebController;
import co.melnoria.components.rest.ResponseBase;
import co.melnoria.components.rest.ResponseWrapper;
import co.melnoria.plantview.local.components.ProjectMerged;
import co.melnoria.plantview.local.components.service.ProjectElementService;
import co.melnoria.plantview.local.components.session.LocalProjectCache;
import co.melnoria.plantview.local.web.handler.PartitionKeyHandlerMethodArgumentResolver;
import co.melnoria.projects.domain.ProjectHotspot;
import co.melnoria.projects.domain.ProjectHotspotTag;
import co.melnoria.projects.domain.ProjectTag;

import java.util.List;
import java.util.stream.Collectors;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.web.bind.annotation.DeleteMapping;
import org.springframework.web.bind.annotation.PathVariable;
import org.springframework.web.bind.annotation.PostMapping;
import org.springframework.web.bind.annotation.PutMapping;
import org.springframework.web.bind.annotation.RequestBody;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.ResponseBody;

@WebController
@RequestMapping("ajax/controller/project/hotspot/tags")
public class ProjectHotspotTagAjaxController {

    protected static final Logger logger = LoggerFactory.getLogger(ProjectHotspotTagAjaxController.class);

    @Autowired
    private LocalProjectCache localProjectCache;

    @Autowired
    private ProjectElementService elementService;

    /**
     * Maps each link to its ProjectTag, keeping order and count; partitionKey and projectId are
     * not used by the mapping.
     */
    protected List<ProjectTag> pht2pt(String partitionKey, String projectId, List<ProjectHotspotTag> tags) {
        return tags.stream().map(pht -> pht.getProjectTag()).collect(Collectors.toList());
    }

    @ResponseBody
    @PutMapping("{projectId}/{hotspotId}")
    public ResponseWrapper<List<ProjectTag>> saveTagChanges(@PartitionKeyHandlerMethodArgumentResolver.PartitionKey String partitionKey,
                                                        @PathVariable String projectId,
                                                        @PathVariable String hotspotId,
                                                        @RequestBody List<String> tagIds) {

        // Starts in the OK state; only the catch block below switches it to an error.
        ResponseWrapper<List<ProjectTag>> response = ResponseWrapper.wrapOk();

        try {
            // The service returns the hotspot's tag links after the insert, which the response
            // turns into plain tags.
            List<ProjectHotspotTag> tags = elementService.insertHotspotTag(partitionKey, projectId, hotspotId, tagIds);
            response.setResponse(pht2pt(partitionKey, projectId, tags));
        } catch(Throwable t) {
            logger.error(t.getMessage(), t);
            response.setCode(ResponseBase.CODE_ERROR);
            response.setMessage(t.getMessage());
        }

        return response;
    }

    @ResponseBody
    @DeleteMapping("{projectId}/{hotspotId}")
    public ResponseWrapper<List<ProjectTag>> deleteTag(@PartitionKeyHandlerMethodArgumentResolver.PartitionKey String partitionKey,
                                                       @PathVariable String projectId,
                                                       @PathVariable String hotspotId,
                                                       @RequestBody List<String> tagIds) {


        // Built by hand and set to CODE_OK explicitly rather than through wrapOk; the catch block
        // downgrades it on failure.
        ResponseWrapper<List<ProjectTag>> response = new ResponseWrapper<>();
        response.setCode(ResponseBase.CODE_OK);

        try {

            List<ProjectHotspotTag> tags = elementService.deleteHotspotTag(partitionKey, projectId, hotspotId, tagIds);
            response.setResponse(pht2pt(partitionKey, projectId, tags));
        } catch (Throwable t) {
            logger.error(t.getMessage(), t);
            response.setCode(ResponseBase.CODE_ERROR);
            response.setMessage(t.getMessage());

        }
        return response;
    }

    /**
     * JSON body for the project-level POST, carrying the hotspot-tag links to add and those to
     * remove in one request.
     */
    public static class ProjectHotspotTagChanges {

        private List<ProjectHotspotTag> toadd;

        private List<ProjectHotspotTag> toremove;

        /**
         * The no-argument constructor lets the request-body converter create the object before
         * calling the setters.
         */
        public ProjectHotspotTagChanges(){}

        public List<ProjectHotspotTag> getToadd() {
            return toadd;
        }

        public void setToadd(List<ProjectHotspotTag> toadd) {
            this.toadd = toadd;
        }

        public List<ProjectHotspotTag> getToremove() {
            return toremove;
        }

        public void setToremove(List<ProjectHotspotTag> toremove) {
            this.toremove = toremove;
        }
    }

    /**
     * Overloads the PUT handler's name but maps only the project path; both lists go to the
     * service as sent, so an omitted list arrives as null.
     */
    @ResponseBody
    @PostMapping("{projectId}")
    public ResponseWrapper<List<ProjectHotspot>> saveTagChanges(@PartitionKeyHandlerMethodArgumentResolver.PartitionKey String partitionKey,
                                                        @PathVariable String projectId,
                                                        @RequestBody ProjectHotspotTagChanges changes) {

        // The cache lookup sits outside the try, so a failure here is not wrapped and propagates
        // to Spring.
        ProjectMerged merged = localProjectCache.getProject(partitionKey, projectId);
        ResponseWrapper<List<ProjectHotspot>> response = ResponseWrapper.wrapOk();

        try {
            // The service receives the merged project's own partition key and exclusion id, not
            // the resolved request partitionKey.
            List<ProjectHotspot> elements = elementService.updateProjectHotspotTag(merged.getPartitionKey(),
                    projectId, merged.getExclusionId(), changes.getToadd(), changes.getToremove());
            response.setResponse(elements);
        } catch (Throwable t) {
            logger.error(t.getMessage(), t);
            response.setCode(ResponseBase.CODE_ERROR);
            response.setMessage(t.getMessage());
        }
        return response;
    }

    @ResponseBody
    @DeleteMapping("{projectId}")
    public ResponseWrapper<List<ProjectHotspot>> deleteTagAll(@PartitionKeyHandlerMethodArgumentResolver.PartitionKey String partitionKey,
                                                              @PathVariable String projectId,
                                                              @RequestBody List<String> phids) {

        ProjectMerged merged = localProjectCache.getProject(partitionKey, projectId);
        ResponseWrapper<List<ProjectHotspot>> response = ResponseWrapper.wrapOk();

        try {
            // The body lists the ids to clear; the service returns the affected hotspots.
            List<ProjectHotspot> elements = elementService.deleteProjectHotspotTagAll(merged.getPartitionKey(),
                    projectId, merged.getExclusionId(), phids);
            response.setResponse(elements);
        } catch (Throwable t) {
            logger.error(t.getMessage(), t);
            response.setCode(ResponseBase.CODE_ERROR);
            response.setMessage(t.getMessage());
        }
        return response;
    }
}
