/*
 * Exposes a single DELETE endpoint at the base projects path. It passes the resolved partition key
 * and a DeleteLocallyRequest body to ProjectDeleteLocallyService and returns the Project the
 * service gives back.
 */
package co.melnoria.plantview.local.web.ajax.controller;

import co.melnoria.components.annotations.web.WebController;
import co.melnoria.components.errors.ThrowableUtils;
import co.melnoria.components.rest.ResponseWrapper;
import co.melnoria.plantview.local.components.service.ProjectDeleteLocallyService;
import co.melnoria.plantview.local.web.handler.PartitionKeyHandlerMethodArgumentResolver;
import co.melnoria.projects.domain.Project;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.http.HttpStatus;
import org.springframework.web.bind.annotation.DeleteMapping;
import org.springframework.web.bind.annotation.RequestBody;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.ResponseBody;
import org.springframework.web.bind.annotation.ResponseStatus;

@WebController
@RequestMapping("ajax/controller/projects")
public class ProjectDeleteLocallyAjaxController {

    protected static final Logger logger = LoggerFactory.getLogger(ProjectDeleteLocallyAjaxController.class);

    @Autowired
    private ProjectDeleteLocallyService deleteService;

    @ResponseStatus(HttpStatus.OK)
    @ResponseBody
    @DeleteMapping
    public ResponseWrapper<Project> delete(@PartitionKeyHandlerMethodArgumentResolver.PartitionKey String partitionKey,
            @RequestBody ProjectDeleteLocallyService.DeleteLocallyRequest request) {

        // The wrapper starts from wrapOk and switches to an error message only if the service
        // throws.
        ResponseWrapper<Project> response = ResponseWrapper.wrapOk();
        try {
            Project project = deleteService.delete(partitionKey, request);
            response.setResponse(project);
        }
        catch (Exception error) {
            logger.error("delete project locally ".concat(request.toString()), error);
            // Every exception is logged together with the request's toString, and only its
            // resolved cause message reaches the client.
            response.setMessageError(ThrowableUtils.resolveCauseMessage(error));
        }
        return response;
    }

}
