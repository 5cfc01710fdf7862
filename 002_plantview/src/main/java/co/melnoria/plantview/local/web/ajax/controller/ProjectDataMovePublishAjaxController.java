/*
 * Drives the publish flow for a project held in the local cache. A GET returns a
 * PublishCompareResult from ProjectDataMovePublishService, and a POST publishes a version. Both
 * handlers load the merged project through ProjectService before their try block, then call the
 * publish service with the partition key supplied by the custom resolver. Errors become wrapper
 * messages according to their type: network failures get their own text or a localized generic
 * text and are not logged, while every other exception is logged and reduced to its cause message.
 */
package co.melnoria.plantview.local.web.ajax.controller;

import co.melnoria.components.annotations.web.WebController;
import co.melnoria.components.errors.ThrowableUtils;
import co.melnoria.components.rest.ResponseWrapper;
import co.melnoria.plantview.api.client.network.NetworkAccessException;
import co.melnoria.plantview.local.components.ProjectMerged;
import co.melnoria.plantview.local.components.service.ProjectDataMovePublishService;
import co.melnoria.plantview.local.components.service.ProjectService;
import co.melnoria.plantview.local.components.service.datamove.PublishCompareResult;
import co.melnoria.plantview.local.components.service.datamove.PublishDataMoveRequest;
import co.melnoria.plantview.local.i18n.LocalMessages;
import co.melnoria.plantview.local.web.handler.PartitionKeyHandlerMethodArgumentResolver;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.http.HttpStatus;
import org.springframework.web.bind.annotation.GetMapping;
import org.springframework.web.bind.annotation.PathVariable;
import org.springframework.web.bind.annotation.PostMapping;
import org.springframework.web.bind.annotation.RequestBody;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.ResponseBody;
import org.springframework.web.bind.annotation.ResponseStatus;
import org.springframework.web.client.ResourceAccessException;

@WebController
@RequestMapping("ajax/controller/projects/publish")
public class ProjectDataMovePublishAjaxController {

    protected static final Logger logger = LoggerFactory.getLogger(ProjectDataMovePublishAjaxController.class);

    @Autowired
    private ProjectDataMovePublishService publishService;

    @Autowired
    private ProjectService projectService;

    /**
     * Supplies the localized generic network-failure text.
     */
    @Autowired
    private LocalMessages messages;

    @ResponseStatus(HttpStatus.OK)
    @ResponseBody
    @GetMapping("compare/{projectId}")
    public ResponseWrapper<PublishCompareResult> compare(@PartitionKeyHandlerMethodArgumentResolver.PartitionKey String partitionKey,
            @PathVariable String projectId) {
        // The lookup runs before the try, so an exception here leaves the handler instead of
        // becoming an error wrapper.
        ProjectMerged merged = projectService.projectMergedFromCache(partitionKey, projectId);

        ResponseWrapper<PublishCompareResult> response = ResponseWrapper.wrapOk();
        try {
            PublishCompareResult compare = publishService.compare(partitionKey, merged);
            response.setResponse(compare);
        }
        catch (NetworkAccessException x) {
            // When the exception has no message, the localized generic text is used; otherwise the
            // exception's own text is shown. Network failures are not logged.
            response.setMessageError(x.getMessage() == null ? messages.projectNetworkGenericException() : x.getMessage());
        }
        catch (ResourceAccessException error) {
            // Spring's ResourceAccessException, an I/O failure of a REST client call, always gets
            // the generic text and its own message is dropped.
            response.setMessageError(messages.projectNetworkGenericException());
        }
        catch (Exception error) {
            // This is the only branch that logs, and it includes the project id so the failure can
            // be traced.
            logger.error("compare, projectId= ".concat(projectId), error);
            response.setMessageError(ThrowableUtils.resolveCauseMessage(error));
        }
        return response;
    }

    @ResponseStatus(HttpStatus.OK)
    @ResponseBody
    @PostMapping("version")
    public ResponseWrapper<Void> publishVersion(@PartitionKeyHandlerMethodArgumentResolver.PartitionKey String partitionKey,
            @RequestBody PublishDataMoveRequest publishRequest) {

        // Here the project id comes from the request body. As in compare, the lookup runs outside
        // the try.
        ProjectMerged merged = projectService.projectMergedFromCache(partitionKey, publishRequest.getProjectId());
        ResponseWrapper<Void> response = ResponseWrapper.wrapOk();
        try {
            // Success returns nothing; the wrapper keeps its wrapOk state with an empty response.
            publishService.publishVersion(merged, partitionKey, publishRequest);
        }
        catch (NetworkAccessException x) {
            response.setMessageError(x.getMessage() == null ? messages.projectNetworkGenericException() : x.getMessage());
        }
        catch (ResourceAccessException error) {
            response.setMessageError(messages.projectNetworkGenericException());
        }
        catch (Exception error) {
            logger.error("publish version, ".concat(publishRequest.toString()), error);
            response.setMessageError(ThrowableUtils.resolveCauseMessage(error));
        }
        return response;
    }

}
