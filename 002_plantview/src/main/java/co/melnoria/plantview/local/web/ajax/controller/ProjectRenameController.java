/*
 * Handles AJAX rename requests for a project element or bucket element, a folder (bucket), and a
 * batch of project elements. Each handler first resolves the merged project from ProjectService's
 * cache by project id, then calls ProjectRenameService. The two single-item handlers first fill
 * the request with the local project and its path. Failures are split into two kinds: a
 * ProjectRenameException becomes a warning without logging, and anything else is logged and
 * becomes an error. In both cases the exception message goes back to the client.
 */
package co.melnoria.plantview.local.web.ajax.controller;

import co.melnoria.components.annotations.web.WebController;
import co.melnoria.components.rest.ResponseBase;
import co.melnoria.components.rest.ResponseWrapper;
import co.melnoria.plantview.local.components.ProjectMerged;
import co.melnoria.plantview.local.components.exceptions.ProjectRenameException;
import co.melnoria.plantview.local.components.service.ProjectRenameService;
import co.melnoria.plantview.local.components.service.ProjectService;
import co.melnoria.plantview.local.web.handler.PartitionKeyHandlerMethodArgumentResolver;
import co.melnoria.projects.domain.Bucket;
import co.melnoria.projects.domain.ProjectElement;
import co.melnoria.projects.domain.ProjectElementNode;

import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.http.HttpStatus;
import org.springframework.web.bind.annotation.PathVariable;
import org.springframework.web.bind.annotation.PostMapping;
import org.springframework.web.bind.annotation.RequestBody;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.ResponseBody;
import org.springframework.web.bind.annotation.ResponseStatus;

@WebController
@RequestMapping("ajax/controller/project/rename")
public class ProjectRenameController {

    /**
     * Entries are logged under ProjectElementAjaxController's logger name, so filter logs by that
     * class rather than this one.
     */
    protected static final Logger logger = LoggerFactory.getLogger(ProjectElementAjaxController.class);

    @Autowired
    private ProjectRenameService renameService;

    @Autowired
    private ProjectService projectService;

    @ResponseBody
    @ResponseStatus(HttpStatus.OK)
    @PostMapping("element")
    public ResponseWrapper<Object> rename(
            @PartitionKeyHandlerMethodArgumentResolver.PartitionKey String partitionKey,
            @RequestBody ProjectRenameService.RenameRequest renameRequest) {

        ResponseWrapper<Object> response = ResponseWrapper.wrapOk();

        // The project id is read from whichever id object matches the request kind; the lookup is
        // outside the try, so a missing id or cache failure propagates unwrapped.
        ProjectMerged projectMerged = renameRequest.isForProjectElement() ?
                projectService.projectMergedFromCache(partitionKey, renameRequest.getProjectElementId().getProjectId()) :
                projectService.projectMergedFromCache(partitionKey, renameRequest.getBucketElementId().getProjectId());

        // Overwrites any project and path the client sent with the server-side values from the
        // merged project, before the service runs.
        renameRequest.setProject(projectMerged.local());
        renameRequest.setProjectPath(projectMerged.localPath());

        try {
            if (renameRequest.isForProjectElement()) {
                response.setResponse(renameService.renameProjectElement(projectMerged, renameRequest));
            } else {
                response.setResponse(renameService.renameBucketElement(projectMerged, renameRequest));
            }
        } catch (Throwable t) {

            // Rename conflicts surface as warnings and skip the error log; every other Throwable
            // is logged and reported as an error.
            if (t instanceof ProjectRenameException) {
                response.setCode(ResponseBase.CODE_WARNING);
            } else {
                logger.error(t.getMessage(), t);
                response.setCode(ResponseBase.CODE_ERROR);
            }
            response.setMessage(t.getMessage());
        }
        return response;
    }

    @ResponseBody
    @ResponseStatus(HttpStatus.OK)
    @PostMapping("folder")
    public ResponseWrapper<Bucket> renameFolder(
            @PartitionKeyHandlerMethodArgumentResolver.PartitionKey String partitionKey,
            @RequestBody ProjectRenameService.RenameBucketRequest renameBucketRequest) {

        ResponseWrapper<Bucket> response = ResponseWrapper.wrapOk();

        // The project comes from the bucket id in the body; like the element case, this runs
        // before the try.
        ProjectMerged projectMerged = projectService.projectMergedFromCache(partitionKey,
                renameBucketRequest.getBucketId().getProjectId());

        renameBucketRequest.setProject(projectMerged.local());
        renameBucketRequest.setProjectPath(projectMerged.localPath());

        try {
            // The third argument is passed as null here.
            response.setResponse(renameService.renameBucket(partitionKey,renameBucketRequest, null));
        } catch (Throwable t) {

            if (t instanceof ProjectRenameException) {
                response.setCode(ResponseBase.CODE_WARNING);
            } else {
                logger.error(t.getMessage(), t);
                response.setCode(ResponseBase.CODE_ERROR);
            }

            response.setMessage(t.getMessage());
        }
        return response;
    }

    @ResponseBody
    @ResponseStatus(HttpStatus.OK)
    @PostMapping("{projectId}")
    public ResponseWrapper<List<ProjectElementNode>> renameElements(@PartitionKeyHandlerMethodArgumentResolver.PartitionKey String partitionKey,
                                                  @PathVariable String projectId,
                                                  @RequestBody List<ProjectElement> renameElements) {

        // The project id comes from the path, and the whole list is renamed in one service call
        // that returns the updated nodes.
        ProjectMerged projectMerged = projectService.projectMergedFromCache(partitionKey, projectId);
        ResponseWrapper<List<ProjectElementNode>> response = ResponseWrapper.wrapOk();

        try {
            response.setResponse(renameService.renameProjectElements(projectMerged, renameElements));
        } catch (Throwable t) {

            if (t instanceof ProjectRenameException) {
                response.setCode(ResponseBase.CODE_WARNING);
            } else {
                logger.error(t.getMessage(), t);
                response.setCode(ResponseBase.CODE_ERROR);
            }
            response.setMessage(t.getMessage());
        }
        return response;
    }
}
