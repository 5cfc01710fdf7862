/*
 * Exposes per-project VT settings through read, change and reset endpoints on the same path, told
 * apart by HTTP method. Each handler starts from an OK ResponseWrapper and delegates to
 * ProjectVtSettingsService with the partition key. On any Throwable it logs the error and sets the
 * exception message as the wrapper's error. Failures therefore still reach the client as an
 * ordinary response body rather than as an error status.
 */
package co.melnoria.plantview.local.web.ajax.controller;

import co.melnoria.components.annotations.web.WebController;
import co.melnoria.components.rest.ResponseWrapper;
import co.melnoria.plantview.local.components.service.ProjectVtSettingsService;
import co.melnoria.plantview.local.i18n.LocalMessages;
import co.melnoria.plantview.local.web.handler.PartitionKeyHandlerMethodArgumentResolver;
import co.melnoria.projects.domain.ProjectVtSettings;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.web.bind.annotation.DeleteMapping;
import org.springframework.web.bind.annotation.GetMapping;
import org.springframework.web.bind.annotation.PathVariable;
import org.springframework.web.bind.annotation.PostMapping;
import org.springframework.web.bind.annotation.RequestBody;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.ResponseBody;

@WebController
@RequestMapping("ajax/controller/project-vt-settings")
public class ProjectVtSettingsAjaxController {

    protected static final Logger logger = LoggerFactory.getLogger(ProjectVtSettingsAjaxController.class);

    @Autowired
    ProjectVtSettingsService settingsService;

    @Autowired
    LocalMessages messages;

    @GetMapping("{projectId}")
    @ResponseBody
    public ResponseWrapper<ProjectVtSettings> selectSettings(@PartitionKeyHandlerMethodArgumentResolver.PartitionKey String partitionKey,
                                                             @PathVariable String projectId) {
        ResponseWrapper<ProjectVtSettings> response = ResponseWrapper.wrapOk();
        try {
            // Whatever the service returns, including null, becomes the payload unchanged.
            response.setResponse(settingsService.selectSettings(partitionKey, projectId));
        } catch (Throwable t) {
            logger.error("read project vt settings (" + projectId + "): ", t);
            response.setMessageError(t.getMessage());
        }
        return response;
    }

    @PostMapping("{projectId}")
    @ResponseBody
    public ResponseWrapper<ProjectVtSettings> changeSettings(@PartitionKeyHandlerMethodArgumentResolver.PartitionKey String partitionKey,
                                                             @PathVariable String projectId,
                                                             @RequestBody ProjectVtSettings settings) {
        ResponseWrapper<ProjectVtSettings> response = ResponseWrapper.wrapOk();
        // The project id from the path replaces any projectId sent in the body, so the update
        // always targets the project named in the URL.
        settings.setProjectId(projectId);
        try {
            // The object returned by the service is sent back, not the submitted settings.
            var updated = settingsService.updateSettings(partitionKey, settings);
            response.setResponse(updated);
        } catch (Throwable t) {
            // On failure the whole submitted settings object is written to the log through its
            // toString.
            logger.error("update project vt settings: " + settings, t);
            response.setMessageError(t.getMessage());
        }
        return response;
    }

    @DeleteMapping("{projectId}")
    @ResponseBody
    public ResponseWrapper<ProjectVtSettings> resetSettings(@PartitionKeyHandlerMethodArgumentResolver.PartitionKey String partitionKey,
                                                            @PathVariable String projectId) {
        ResponseWrapper<ProjectVtSettings> response = ResponseWrapper.wrapOk();
        try {
            // DELETE resets rather than removes, and the settings that resetSettings returns are
            // sent back as the payload.
            var updated = settingsService.resetSettings(partitionKey, projectId);
            response.setResponse(updated);
        } catch (Throwable t) {
            logger.error("reset project vt settings (" + projectId + "): ", t);
            response.setMessageError(t.getMessage());
        }
        return response;
    }
}
