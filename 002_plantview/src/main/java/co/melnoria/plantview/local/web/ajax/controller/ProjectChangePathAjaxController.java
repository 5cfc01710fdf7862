/*
 * Handles a single POST that changes a project's path: the partition key and the ChangePathRequest
 * body go to ProjectChangePathService, whose resulting ProjectPath is returned in an ok
 * ResponseWrapper. Any exception is logged together with the request's string form and reported
 * through the wrapper as the resolved cause message rather than as an HTTP error.
 */
package co.melnoria.plantview.local.web.ajax.controller;

import co.melnoria.components.annotations.web.WebController;
import co.melnoria.components.errors.ThrowableUtils;
import co.melnoria.components.rest.ResponseWrapper;
import co.melnoria.plantview.local.components.domain.ProjectPath;
import co.melnoria.plantview.local.components.service.ProjectChangePathService;
import co.melnoria.plantview.local.web.handler.PartitionKeyHandlerMethodArgumentResolver;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.http.HttpStatus;
import org.springframework.web.bind.annotation.PostMapping;
import org.springframework.web.bind.annotation.RequestBody;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.ResponseBody;
import org.springframework.web.bind.annotation.ResponseStatus;

@WebController
@RequestMapping("ajax/controller/projects/changepath")
public class ProjectChangePathAjaxController {

    protected static final Logger logger = LoggerFactory.getLogger(ProjectChangePathAjaxController.class);

    @Autowired
    private ProjectChangePathService changePathService;

    @ResponseStatus(value = HttpStatus.OK)
    @ResponseBody
    @PostMapping
    public ResponseWrapper<ProjectPath> changePath(@PartitionKeyHandlerMethodArgumentResolver.PartitionKey String partitionKey, @RequestBody ProjectChangePathService.ChangePathRequest request) {

        // The wrapper starts as ok and turns into an error only in the catch; on failure no
        // ProjectPath is set.
        ResponseWrapper<ProjectPath> response = ResponseWrapper.wrapOk();
        try {

            ProjectPath projectPath = changePathService.changePath(partitionKey, request);
            response.setResponse(projectPath);

        } catch (Exception error) {
            logger.error("change path ".concat(request.toString()), error);

            response.setMessageError(ThrowableUtils.resolveCauseMessage(error));
        }

        return response;
    }

}
