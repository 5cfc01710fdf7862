/*
 * Drives the synchronize flow for a project held in the local cache. A GET returns a
 * SynchronizeCompareResult from ProjectDataMoveSynchronizeService, and a POST fetches the server
 * version described by a DataMoveRequest. Each handler first looks the project up in the cache
 * through ProjectService, outside its try block, and then calls the synchronize service with the
 * partition key from the custom resolver. Network exceptions become a localized or
 * exception-supplied message. ProjectImportException during get-version is translated by Utils.
 * Any other exception is logged and reduced to its cause message.
 */
package co.melnoria.plantview.local.web.ajax.controller;

import co.melnoria.components.annotations.web.WebController;
import co.melnoria.components.errors.ThrowableUtils;
import co.melnoria.components.rest.ResponseWrapper;
import co.melnoria.plantview.api.client.network.NetworkAccessException;
import co.melnoria.plantview.local.components.ProjectMerged;
import co.melnoria.plantview.local.components.exceptions.ProjectImportException;
import co.melnoria.plantview.local.components.service.AbstractProjectDataMoveAdapter;
import co.melnoria.plantview.local.components.service.ProjectDataMoveSynchronizeService;
import co.melnoria.plantview.local.components.service.ProjectService;
import co.melnoria.plantview.local.components.service.datamove.SynchronizeCompareResult;
import co.melnoria.plantview.local.i18n.LocalMessages;
import co.melnoria.plantview.local.util.Utils;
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
@RequestMapping("ajax/controller/projects/synchronize")
public class ProjectDataMoveSynchronizeAjaxController {

    protected static final Logger logger = LoggerFactory.getLogger(ProjectDataMoveSynchronizeAjaxController.class);

    @Autowired
    private ProjectDataMoveSynchronizeService syncService;

    @Autowired
    private ProjectService projectService;

    @Autowired
    private LocalMessages messages;

    @ResponseStatus(HttpStatus.OK)
    @ResponseBody
    @GetMapping("compare/{projectId}")
    public ResponseWrapper<SynchronizeCompareResult> compare(@PartitionKeyHandlerMethodArgumentResolver.PartitionKey String partitionKey,
            @PathVariable String projectId) {
        // Runs before the try, so a failed cache lookup propagates out of the handler instead of
        // producing an error wrapper.
        ProjectMerged merged = projectService.projectMergedFromCache(partitionKey, projectId);

        ResponseWrapper<SynchronizeCompareResult> response = ResponseWrapper.wrapOk();
        try {
            SynchronizeCompareResult compare = syncService.compare(partitionKey, merged);
            response.setResponse(compare);
        }
        catch (NetworkAccessException x) {
            // A network exception without a message falls back to the localized generic text. This
            // branch does not log.
            response.setMessageError(x.getMessage() == null ? messages.projectNetworkGenericException() : x.getMessage());
        }
        catch (ResourceAccessException error) {
            // ResourceAccessException always gets the generic localized text, whatever its own
            // message says.
            response.setMessageError(messages.projectNetworkGenericException());
        }
        catch (Exception error) {
            // Only unexpected exceptions are logged, tagged with the project id.
            logger.error("compare, projectId= ".concat(projectId), error);
            response.setMessageError(ThrowableUtils.resolveCauseMessage(error));
        }
        return response;
    }

    @ResponseStatus(HttpStatus.OK)
    @ResponseBody
    @PostMapping("get-version")
    public ResponseWrapper<Void> getServerVersion(@PartitionKeyHandlerMethodArgumentResolver.PartitionKey String partitionKey,
            @RequestBody AbstractProjectDataMoveAdapter.DataMoveRequest moveRequest) {

        // The returned merged project is discarded and the service receives only the request. An
        // exception from the lookup still propagates before the try.
        projectService.projectMergedFromCache(partitionKey, moveRequest.getProjectId());
        ResponseWrapper<Void> response = ResponseWrapper.wrapOk();
        try {
            syncService.getServerVersion(partitionKey, moveRequest);
        }
        catch (NetworkAccessException x) {
            response.setMessageError(x.getMessage() == null ? messages.projectNetworkGenericException() : x.getMessage());
        }
        catch (ResourceAccessException error) {
            response.setMessageError(messages.projectNetworkGenericException());
        }
        catch (ProjectImportException error) {
            response.setMessageError(Utils.decodeDataMoveException(messages, error));
        }
        catch (Exception error) {
            // The log line uses the request's toString to identify the failing project.
            logger.error("get server version, ".concat(moveRequest.toString()), error);
            response.setMessageError(ThrowableUtils.resolveCauseMessage(error));
        }
        return response;
    }

}
