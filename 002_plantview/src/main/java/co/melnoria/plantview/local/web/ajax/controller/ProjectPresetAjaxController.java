/*
 * Exposes AJAX endpoints to list, read, update and delete project presets, each delegating to
 * ProjectPresetService. Every handler starts from an OK ResponseWrapper and, when the service
 * throws, logs the Throwable and puts its message in the wrapper instead of failing the request.
 * The read and list handlers and the update handler record errors through setMessageError. Only
 * the delete handler sets the error code and message separately. The injected LocalMessages is not
 * used by any handler here.
 */
package co.melnoria.plantview.local.web.ajax.controller;

import co.melnoria.components.annotations.web.WebController;
import co.melnoria.components.rest.ResponseBase;
import co.melnoria.components.rest.ResponseWrapper;
import co.melnoria.plantview.local.components.service.ProjectPresetService;
import co.melnoria.plantview.local.i18n.LocalMessages;
import co.melnoria.plantview.local.web.handler.PartitionKeyHandlerMethodArgumentResolver;
import co.melnoria.projects.domain.ProjectPreset;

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
import org.springframework.web.bind.annotation.RequestBody;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestParam;
import org.springframework.web.bind.annotation.ResponseBody;
import org.springframework.web.bind.annotation.ResponseStatus;

@WebController
@RequestMapping("ajax/controller/project/presets")
public class ProjectPresetAjaxController {

    protected static final Logger logger = LoggerFactory.getLogger(ProjectPresetAjaxController.class);

    @Autowired
    ProjectPresetService presetService;

    @Autowired
    LocalMessages messages;

    @GetMapping("{projectId}")
    @ResponseBody
    public ResponseWrapper<List<ProjectPreset>> listPreset(@RequestParam Optional<ProjectPreset.Type> type,
                                                          @PathVariable String projectId,
                                                          @PartitionKeyHandlerMethodArgumentResolver.PartitionKey String partitionKey) {

        ResponseWrapper<List<ProjectPreset>> response = ResponseWrapper.wrapOk();

        try {
            // An absent type query parameter becomes null, which the service receives as the
            // filter value.
            response.setResponse(presetService.listProjectPreset(partitionKey, projectId, type.orElse(null)));
        } catch (Throwable t) {
            // The log text names only the operation; the exception carries the details.
            logger.error("ProjectPreset list", t);
            response.setMessageError(t.getMessage());
        }

        return response;
    }

    @GetMapping("{projectId}/{id}")
    @ResponseBody
    public ResponseWrapper<ProjectPreset> selectPreset(@PathVariable String projectId,
                                                       @PathVariable String id,
                                                       @PartitionKeyHandlerMethodArgumentResolver.PartitionKey String partitionKey) {

        ResponseWrapper<ProjectPreset> response = ResponseWrapper.wrapOk();

        try {
            response.setResponse(presetService.selectProjectPreset(partitionKey, projectId, id));
        } catch (Throwable t) {
            logger.error("ProjectPreset read", t);
            response.setMessageError(t.getMessage());
        }

        return response;
    }

    /**
     * No path variable: the preset and its project are identified only by the update request in
     * the body.
     */
    @PostMapping
    @ResponseBody
    public ResponseWrapper<ProjectPreset> updatePreset(@RequestBody ProjectPresetService.ProjectPresetUpdateRequest presetUpdate,
                                                       @PartitionKeyHandlerMethodArgumentResolver.PartitionKey String partitionKey) {

        ResponseWrapper<ProjectPreset> response = ResponseWrapper.wrapOk();

        try {
            response.setResponse(presetService.updateProjectPreset(partitionKey, presetUpdate));
        } catch (Throwable t) {
            // The request is concatenated into the log line, so its toString output appears in the
            // log.
            logger.error("ProjectPreset update="+presetUpdate,t);
            response.setMessageError(t.getMessage());
        }

        return response;
    }

    /**
     * The status is always 200, even when the wrapper reports an error.
     */
    @ResponseBody
    @ResponseStatus(HttpStatus.OK)
    @DeleteMapping("{projectId}/{id}")
    public ResponseWrapper<ProjectPreset> deletePreset(@PartitionKeyHandlerMethodArgumentResolver.PartitionKey String partitionKey,
                                                       @PathVariable String projectId,
                                                       @PathVariable String id) {

        ResponseWrapper<ProjectPreset> response = ResponseWrapper.wrapOk();

        try {
            // The service returns the preset that was removed, which the client receives as
            // confirmation.
            ProjectPreset deletedPreset = presetService.deleteProjectPreset(partitionKey, projectId, id);
            response.setResponse(deletedPreset);
        } catch (Throwable t) {
            logger.error(t.getMessage(), t);
            response.setCode(ResponseBase.CODE_ERROR);
            response.setMessage(t.getMessage());

        }
        return response;
    }
}
