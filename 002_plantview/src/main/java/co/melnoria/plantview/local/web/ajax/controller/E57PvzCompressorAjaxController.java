/*
 * Returns the message of one E57PvzTaskElement. The element is identified by task, project, bucket
 * hash, element hash and scan index, all taken from the URL path.
 */
package co.melnoria.plantview.local.web.ajax.controller;

import co.melnoria.components.annotations.web.WebController;
import co.melnoria.components.rest.ResponseWrapper;
import co.melnoria.plantview.local.components.e57pvz.domain.E57PvzTaskElement;
import co.melnoria.plantview.local.components.e57pvz.domain.E57PvzTaskElementId;
import co.melnoria.plantview.local.components.e57pvz.service.E57PvzTaskElementService;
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
@RequestMapping("ajax/controller/e57pvz-compressor")
public class E57PvzCompressorAjaxController {
	protected static final Logger logger = LoggerFactory.getLogger(E57PvzCompressorAjaxController.class);
	@Autowired private E57PvzTaskElementService taskElementService;
	
	@ResponseBody @ResponseStatus(HttpStatus.OK)
	@GetMapping("{projectId}/{taskId}/{bucketHash:.+}/{hash:.+}/{scanIndex}")
	public ResponseWrapper<String> elementMessage(@PartitionKeyHandlerMethodArgumentResolver.PartitionKey String partitionKey, @PathVariable String projectId,
			@PathVariable String taskId, @PathVariable String bucketHash, @PathVariable String hash,
			@PathVariable int scanIndex) {
		ResponseWrapper<String> response = ResponseWrapper.wrapOk();
		// The id is built before the try so the catch block can log it. On success the element's
		// message is the payload. On any Throwable the payload stays unset and the error message
		// is set instead.
		E57PvzTaskElementId id = E57PvzTaskElementId.with(taskId, projectId, bucketHash, hash, scanIndex);
		try {
			E57PvzTaskElement element = taskElementService.selectTaskElement(id);
			response.setResponse(element.getMessage());
		} catch(Throwable t) {
			logger.error("element message: " + id.toString(), t);
			response.setMessageError(t.getMessage());
		}
		return response;
	}	
}
