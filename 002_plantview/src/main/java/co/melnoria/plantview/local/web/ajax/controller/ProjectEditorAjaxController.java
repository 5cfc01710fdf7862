/*
 * Forwards project edits to ProjectApiService on behalf of the authenticated user: save by POST,
 * delete by DELETE, and caching of a single project by POST to cache/{projectId}. Every handler
 * follows the same error policy. An ApiServiceException replaces the wrapper with a wrapKo
 * carrying the exception's message and is not logged. Any other exception is logged with request
 * details and sets the cause message on the existing wrapper.
 */
package co.melnoria.plantview.local.web.ajax.controller;

import co.melnoria.components.annotations.web.WebController;
import co.melnoria.components.errors.ThrowableUtils;
import co.melnoria.components.rest.ResponseWrapper;
import co.melnoria.plantview.api.service.ApiServiceException;
import co.melnoria.plantview.api.service.ProjectApiService;
import co.melnoria.plantview.local.components.ProjectMerged;
import co.melnoria.plantview.local.security.UserPrincipal;
import co.melnoria.plantview.local.web.controller.projects.ProjectEditorController;
import co.melnoria.projects.api.domain.ProjectForm;
import co.melnoria.projects.domain.Project;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.http.HttpStatus;
import org.springframework.security.core.annotation.AuthenticationPrincipal;
import org.springframework.web.bind.annotation.DeleteMapping;
import org.springframework.web.bind.annotation.PathVariable;
import org.springframework.web.bind.annotation.PostMapping;
import org.springframework.web.bind.annotation.RequestBody;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.ResponseBody;
import org.springframework.web.bind.annotation.ResponseStatus;

@WebController
@RequestMapping("ajax/controller/projects/editor")
public class ProjectEditorAjaxController {

    protected static final Logger logger = LoggerFactory.getLogger(ProjectEditorController.class);

    /**
     * All three endpoints delegate to this service and pass it the authenticated principal or its
     * identity.
     */
    @Autowired
    private ProjectApiService apiService;

    @PostMapping
    @ResponseStatus(HttpStatus.OK)
    @ResponseBody
    public ResponseWrapper<Project> save(@RequestBody ProjectForm project,
            @AuthenticationPrincipal UserPrincipal userPrincipal) {
        ResponseWrapper<Project> response = ResponseWrapper.wrapOk();
        try {
            // The service receives both the principal and the form, and its returned Project is
            // what the client gets back.
            Project saved = apiService.save(userPrincipal, project);
            response.setResponse(saved);
        }
        catch (ApiServiceException error) {
            // Reassigning the response discards the wrapOk instance and builds a new one from
            // wrapKo with the service's message.
            response = ResponseWrapper.wrapKo(error.getMessage());
        }
        catch (Exception error) {
            logger.error("save project ".concat(project.toString()), error);
            response.setMessageError(ThrowableUtils.resolveCauseMessage(error));
        }
        return response;
    }

    @DeleteMapping
    @ResponseStatus(HttpStatus.OK)
    @ResponseBody
    public ResponseWrapper<Project> delete(@RequestBody ProjectApiService.DeleteForm project,
            @AuthenticationPrincipal UserPrincipal userPrincipal) {
        ResponseWrapper<Project> response = ResponseWrapper.wrapOk();
        try {
            // The deleted Project returned by the service is echoed back to the client.
            Project deleted = apiService.delete(userPrincipal, project);
            response.setResponse(deleted);
        }
        catch (ApiServiceException error) {
            response = ResponseWrapper.wrapKo(error.getMessage());
        }
        catch (Exception error) {
            logger.error("delete project ".concat(project.toString()), error);
            response.setMessageError(ThrowableUtils.resolveCauseMessage(error));
        }
        return response;
    }

    @PostMapping("cache/{projectId}")
    @ResponseStatus(HttpStatus.OK)
    @ResponseBody
    public ResponseWrapper<Project> cache(@PathVariable String projectId,
            @AuthenticationPrincipal UserPrincipal userPrincipal) {
        ResponseWrapper<Project> response = ResponseWrapper.wrapOk();
        try {
            // Only the principal's identity is passed, not the principal itself, and only the
            // project part of the ProjectMerged result is returned.
            ProjectMerged cached = apiService.cache(userPrincipal.identity(), projectId);
            response.setResponse(cached.project());
        }
        catch (ApiServiceException error) {
            response = ResponseWrapper.wrapKo(error.getMessage());
        }
        catch (Exception error) {
            // The log line carries both the project id and the account id so that a failing cache
            // request can be traced to a user.
            logger.error("cache projectId=".concat(projectId).concat(", accountId=").concat(userPrincipal.getAccountId()), error);
            response.setMessageError(ThrowableUtils.resolveCauseMessage(error));
        }
        return response;
    }

}
