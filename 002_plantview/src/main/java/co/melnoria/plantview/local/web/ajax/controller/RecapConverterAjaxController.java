/*
 * Returns the stored message of one RecapConverter task element. The five path segments are
 * combined into a RecapConverterTaskElementId, and the element is selected through
 * RecapConverterTaskElementService. Its message becomes the wrapper payload. Any failure is logged
 * with the id and returned as the wrapper's error message, while the HTTP status stays 200.
 */
package co.melnoria.plantview.local.web.ajax.controller;

import co.melnoria.components.annotations.web.WebController;
import co.melnoria.components.rest.ResponseWrapper;
import co.melnoria.plantview.local.components.recapconverter.domain.RecapConverterTaskElement;
import co.melnoria.plantview.local.components.recapconverter.domain.RecapConverterTaskElementId;
import co.melnoria.plantview.local.components.recapconverter.service.RecapConverterTaskElementService;
import co.melnoria.plantview.local.web.handler.PartitionKeyHandlerMethodArgumentResolver;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.http.HttpStatus;
import org.springframework.web.bind.annotation.GetMapping;
import org.springframework.web.bind.annotation.PathVariable;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.ResponseBody;
import org.springframework.web.bind.annotation.ResponseStatus;

@WebController
@RequestMapping("ajax/controller/recap-converter")
public class RecapConverterAjaxController {
    protected static final Logger logger = LoggerFactory.getLogger(RecapConverterAjaxController.class);

    @Autowired
    RecapConverterTaskElementService taskElementService;

    @ResponseBody
    @ResponseStatus(HttpStatus.OK)
    @GetMapping("{projectId}/{taskId}/{bucketHash:.+}/{hash:.+}/{sceneId}")
    public ResponseWrapper<String> elementMessage(@PartitionKeyHandlerMethodArgumentResolver.PartitionKey String partitionKey,
                                                  @PathVariable String projectId,
                                                  @PathVariable String taskId,
                                                  @PathVariable String bucketHash,
                                                  @PathVariable String hash,
                                                  @PathVariable String sceneId) {
        ResponseWrapper<String> response = ResponseWrapper.wrapOk();
        // The arguments to with go in the order taskId, projectId, bucketHash, hash, sceneId,
        // which is not the URL order; swapping any two would look up a different element.
        RecapConverterTaskElementId id = RecapConverterTaskElementId.with(taskId, projectId, bucketHash, hash, sceneId);
        try {
            RecapConverterTaskElement element = taskElementService.selectTaskElement(id);
            // A null element makes getMessage throw, and the catch below turns that into an error
            // message.
            response.setResponse(element.getMessage());
        } catch (Throwable t) {
            logger.error("element message: " + id.toString(), t);
            response.setMessageError(t.getMessage());
        }
        return response;
    }
}
