/*
 * Backs a storage console with two endpoints: one reads the message of a storage task element and
 * one tests the connection to a project's storage. Both build a response set to CODE_OK first and
 * change it only inside their catch blocks, so failures arrive as response content with HTTP 200.
 * The connection test takes the StorageProject from LocalProjectCache and asks StorageApiClient
 * for a StorageManager for that project's storage. It then calls testConnection on the manager.
 */
package co.melnoria.plantview.local.web.ajax.controller;

import co.melnoria.components.annotations.web.WebController;
import co.melnoria.components.rest.ResponseBase;
import co.melnoria.components.rest.ResponseWrapper;
import co.melnoria.plantview.local.components.session.LocalProjectCache;
import co.melnoria.plantview.local.components.storage.StorageApiClient;
import co.melnoria.plantview.local.components.storage.domain.StorageTaskElement;
import co.melnoria.plantview.local.components.storage.service.StorageTaskElementService;
import co.melnoria.plantview.local.i18n.LocalMessages;
import co.melnoria.plantview.local.web.handler.PartitionKeyHandlerMethodArgumentResolver;
import co.melnoria.storage.components.StorageManager;
import co.melnoria.storage.domain.StorageProject;
import co.melnoria.tasks.domain.util.TaskElementId;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.http.HttpStatus;
import org.springframework.web.bind.annotation.PathVariable;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestMethod;
import org.springframework.web.bind.annotation.ResponseBody;
import org.springframework.web.bind.annotation.ResponseStatus;

@WebController
@RequestMapping("ajax/controller/storage/console")
public class StorageConsoleAjaxController {

    protected static final Logger                logger            = LoggerFactory.getLogger(StorageConsoleAjaxController.class);

    @Autowired
    private LocalMessages                      messages;

    @Autowired
    private LocalProjectCache                  localProjectCache;

    @Autowired
    private StorageApiClient                   storageApiClient;

    @Autowired
    private StorageTaskElementService          taskElementService;

    @ResponseBody
    @ResponseStatus(HttpStatus.OK)
    @RequestMapping(value = "{projectId}/{taskId}/{bucketHash:.+}/{hash:.+}", method = RequestMethod.GET)
    public ResponseWrapper<String> elementMessage(@PartitionKeyHandlerMethodArgumentResolver.PartitionKey String partitionKey,
                                            @PathVariable String projectId,
                                            @PathVariable String taskId,
                                            @PathVariable String bucketHash,
                                            @PathVariable String hash) {
        // Built by hand with CODE_OK; setMessageError in the catch is what marks a failure.
        ResponseWrapper<String> response = new ResponseWrapper<>();
        response.setCode(ResponseBase.CODE_OK);

        try {
            // Unlike the RecapConverter id, this TaskElementId has no scene id, and its argument
            // order is taskId, projectId, bucketHash, hash.
            TaskElementId id = TaskElementId.with(taskId, projectId, bucketHash, hash);
            StorageTaskElement element = taskElementService.selectTaskElement(id);
            response.setResponse(element.getMessage());
        } catch (Throwable t) {
            logger.error("element message: projectId=" + projectId + ", taskId=" + taskId + ", bucketHash=" + bucketHash + ", hash=" + hash, t);
            response.setMessageError(t.getMessage());
        }
        return response;
    }

    @ResponseBody
    @ResponseStatus(HttpStatus.OK)
    @RequestMapping("connect/{projectId}")
    public ResponseBase testConnection(@PartitionKeyHandlerMethodArgumentResolver.PartitionKey String partitionKey,
                                   @PathVariable String projectId)
    {
        ResponseBase responseBase = new ResponseBase();
        responseBase.setCode(ResponseBase.CODE_OK);
        // This lookup sits outside the try, so anything it throws propagates instead of becoming a
        // CODE_ERROR response. A null StorageProject, by contrast, fails at getStorage inside the
        // try and is reported.
        StorageProject storageProject = localProjectCache.getStorageProject(partitionKey, projectId);
        // Stays null until a manager is obtained, so the log line can tell whether the failure
        // came before or after getting the manager; before, the identifier part is empty.
        StorageManager storageManager = null;
        try {
            storageManager = storageApiClient.getStorageManager(partitionKey, storageProject.getStorage());
            storageManager.testConnection();
            // Reached only when testConnection returns without throwing, and the success text
            // comes from LocalMessages.
            responseBase.setMessage(messages.storageSiteConnected());
        } catch (Throwable t) {
            logger.error("connect storage server " + (storageManager == null ? "" : storageManager.identifier()), t);
            // The error message is the exception's own text, not a localized one.
            responseBase.setCode(ResponseBase.CODE_ERROR);
            responseBase.setMessage(t.getMessage());
        }

        return responseBase;
    }
}
