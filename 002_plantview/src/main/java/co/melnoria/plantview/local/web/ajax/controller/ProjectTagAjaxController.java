/*
 * Exposes AJAX endpoints to list, create, update and delete the tags defined for a project,
 * delegating to ProjectElementService. Listing resolves the merged project from LocalProjectCache
 * and can narrow the result to tags in use. Create and update normalise the tag's name with
 * PropertyUtil.nullIfEmpty before calling the service. Delete builds the composite ProjectTagId
 * from the two path variables. Each handler catches any Throwable, logs it, and returns an error
 * code and message in the wrapper.
 */
package co.melnoria.plantview.local.web.ajax.controller;

import co.melnoria.components.annotations.web.WebController;
import co.melnoria.components.rest.ResponseBase;
import co.melnoria.components.rest.ResponseWrapper;
import co.melnoria.components.web.util.PropertyUtil;
import co.melnoria.plantview.local.components.ProjectMerged;
import co.melnoria.plantview.local.components.service.ProjectElementService;
import co.melnoria.plantview.local.components.session.LocalProjectCache;
import co.melnoria.plantview.local.web.handler.PartitionKeyHandlerMethodArgumentResolver;
import co.melnoria.projects.domain.ProjectTag;

import java.util.List;
import java.util.Optional;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.http.HttpStatus;
import org.springframework.web.bind.annotation.DeleteMapping;
import org.springframework.web.bind.annotation.GetMapping;
import org.springframework.web.bind.annotation.PathVariable;
import org.springframework.web.bind.annotation.PostMapping;
import org.springframework.web.bind.annotation.PutMapping;
import org.springframework.web.bind.annotation.RequestBody;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestParam;
import org.springframework.web.bind.annotation.ResponseBody;
import org.springframework.web.bind.annotation.ResponseStatus;

@WebController
@RequestMapping("ajax/controller/project/tags")
public class ProjectTagAjaxController {

    protected static final Logger logger = LoggerFactory.getLogger(ProjectTagAjaxController.class);

    @Autowired
    private LocalProjectCache localCache;

    @Autowired
    private ProjectElementService elementService;

    @ResponseBody
    @ResponseStatus(HttpStatus.OK)
    @GetMapping("{projectId}")
    public ResponseWrapper<List<ProjectTag>> listProjectTags(@PartitionKeyHandlerMethodArgumentResolver.PartitionKey String partitionKey,
                                                             @PathVariable String projectId,
                                                             @RequestParam Optional<Boolean> onlyUsed) {

        ResponseWrapper<List<ProjectTag>> response = ResponseWrapper.wrapOk();

        try {

            // Unlike the other controllers, the cache lookup here is inside the try, so a lookup
            // failure becomes an error response.
            ProjectMerged merged = localCache.getProject(partitionKey, projectId);
            List<ProjectTag> tags = null;

            // onlyUsed absent or false selects the full tag list; only onlyUsed=true selects the
            // used-only list.
            if (!onlyUsed.orElse(false)) {
                tags = elementService.listProjectTag(merged);
            } else {
                tags = elementService.listProjectTagUsed(merged);
            }

            response.setResponse(tags);

        } catch (Throwable t) {
            logger.error(t.getMessage(), t);
            response.setCode(ResponseBase.CODE_ERROR);
            response.setMessage(t.getMessage());
        }
        return response;
    }

    @ResponseBody
    @ResponseStatus(HttpStatus.OK)
    @PutMapping("{projectId}")
    public ResponseWrapper<ProjectTag> createProjectTag(@PartitionKeyHandlerMethodArgumentResolver.PartitionKey String partitionKey,
                                                 @PathVariable String projectId,
                                                 @RequestBody ProjectTag projectTag) {

        ResponseWrapper<ProjectTag> response = ResponseWrapper.wrapOk();

        // Called for the "name" property before the service sees the tag; it runs outside the try,
        // so a failure here is not wrapped.
        PropertyUtil.nullIfEmpty(projectTag, "name");

        try {
            // The projectId path variable is not passed on; the service receives only the
            // partition key and the tag as sent in the body.
            ProjectTag hotspot = elementService.createProjectTag(partitionKey, projectTag);
            response.setResponse(hotspot);
        } catch (Throwable t) {
            logger.error(t.getMessage(), t);
            response.setCode(ResponseBase.CODE_ERROR);
            response.setMessage(t.getMessage());
        }
        return response;
    }

    @ResponseBody
    @ResponseStatus(HttpStatus.OK)
    @PostMapping("{projectId}")
    public ResponseWrapper<ProjectTag> updateProjectTag(@PartitionKeyHandlerMethodArgumentResolver.PartitionKey String partitionKey,
                                                     @PathVariable String projectId,
                                                     @RequestBody ProjectTag projectTag) {

        ResponseWrapper<ProjectTag> response = ResponseWrapper.wrapOk();

        PropertyUtil.nullIfEmpty(projectTag, "name");

        try {
            // Replaced with the service's returned tag, so the response carries the stored state
            // rather than the request body.
            projectTag = elementService.updateProjectTag(partitionKey, projectTag);
            response.setResponse(projectTag);
        } catch (Throwable t) {
            logger.error(t.getMessage(), t);
            response.setCode(ResponseBase.CODE_ERROR);
            response.setMessage(t.getMessage());
        }
        return response;
    }

    @ResponseBody
    @ResponseStatus(HttpStatus.OK)
    @DeleteMapping("{projectId}/{tagId}")
    public ResponseWrapper<ProjectTag> deleteProjectTag(@PartitionKeyHandlerMethodArgumentResolver.PartitionKey String partitionKey,
                                                     @PathVariable String projectId,
                                                     @PathVariable String tagId) {

        ResponseWrapper<ProjectTag> response = ResponseWrapper.wrapOk();
        // Both parts of the id come from the URL, so no request body is needed for delete.
        ProjectTag.ProjectTagId id = new ProjectTag.ProjectTagId();

        id.setProjectId(projectId);
        id.setTagId(tagId);

        try {
            ProjectTag projectTag = elementService.deleteProjectTag(partitionKey, id);
            response.setResponse(projectTag);
        } catch (Throwable t) {
            logger.error(t.getMessage(), t);
            response.setCode(ResponseBase.CODE_ERROR);
            response.setMessage(t.getMessage());
        }
        return response;
    }
}
