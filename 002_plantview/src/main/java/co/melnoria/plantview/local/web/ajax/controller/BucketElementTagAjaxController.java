/*
 * Applies tag changes to the bucket elements of one project over AJAX and returns the updated
 * elements in a ResponseWrapper. A POST takes a BucketElementTagChanges body and forwards its add
 * and remove lists to ProjectElementService. A DELETE takes a list of element ids and calls the
 * service's delete-all-tags operation for them. Each handler builds an OK wrapper first and
 * rewrites it to the error code with the throwable's message if the service call fails.
 */
package co.melnoria.plantview.local.web.ajax.controller;

import co.melnoria.components.annotations.web.WebController;
import co.melnoria.components.rest.ResponseBase;
import co.melnoria.components.rest.ResponseWrapper;
import co.melnoria.plantview.local.components.service.ProjectElementService;
import co.melnoria.plantview.local.web.handler.PartitionKeyHandlerMethodArgumentResolver;
import co.melnoria.projects.domain.BaseBucketElement;
import co.melnoria.projects.domain.BucketElement;
import co.melnoria.projects.domain.BucketElementTag;

import java.util.List;
import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.web.bind.annotation.PathVariable;
import org.springframework.web.bind.annotation.RequestBody;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestMethod;
import org.springframework.web.bind.annotation.ResponseBody;

@WebController
@RequestMapping("ajax/controller/bucket/elements/tags")
public class BucketElementTagAjaxController {
	protected static final Logger logger = LoggerFactory.getLogger(BucketElementTagAjaxController.class);
	@Autowired private ProjectElementService elementService;
		
	/**
	 * Request body of the POST handler. A missing toadd or toremove property leaves that list
	 * null, and the null goes to the service as is.
	 */
	public static class BucketElementTagChanges {
		private List<BucketElementTag> toadd;
		private List<BucketElementTag> toremove;
		public List<BucketElementTag> getToadd() {
			return toadd;
		}
		public void setToadd(List<BucketElementTag> toadd) {
			this.toadd = toadd;
		}
		public List<BucketElementTag> getToremove() {
			return toremove;
		}
		public void setToremove(List<BucketElementTag> toremove) {
			this.toremove = toremove;
		}
	}
	
	@RequestMapping(value = "{projectId}", method = RequestMethod.POST)
	@ResponseBody public ResponseWrapper<List<BucketElement>> 
		saveTagChanges(Map<String, Object> model, @PartitionKeyHandlerMethodArgumentResolver.PartitionKey String partitionKey, @PathVariable String projectId, 
			@RequestBody BucketElementTagChanges changes) {
		// Built by hand and set to CODE_OK before the service call. The catch block is the only
		// place that changes the code.
		ResponseWrapper<List<BucketElement>> response = new ResponseWrapper<List<BucketElement>>();
		response.setCode(ResponseBase.CODE_OK);
		try {			
			List<BucketElement> elements = elementService
					.updateBucketElementTag(partitionKey, projectId, changes.getToadd(), changes.getToremove());
			response.setResponse(elements);
		} catch (Throwable t) {
			// Every Throwable is logged with its stack trace and then reported through the wrapper
			// instead of reaching the framework.
			logger.error(t.getMessage(), t);
			response.setCode(ResponseBase.CODE_ERROR);
			response.setMessage(t.getMessage());
		}
		return response;
	}

	@RequestMapping(value = "{projectId}", method = RequestMethod.DELETE)
	@ResponseBody public ResponseWrapper<List<BucketElement>>
	deleteTagAll(@PartitionKeyHandlerMethodArgumentResolver.PartitionKey String partitionKey, @PathVariable String projectId, @RequestBody List<BaseBucketElement.BucketElementId> beids) {
		ResponseWrapper<List<BucketElement>> response = new ResponseWrapper<List<BucketElement>>();
		response.setCode(ResponseBase.CODE_OK);
		try {			
			// The ids from the DELETE body go to deleteBucketElementTagAll, and the elements it
			// returns, not the ids, form the payload.
			List<BucketElement> elements = elementService.deleteBucketElementTagAll(partitionKey, projectId, beids);
			response.setResponse(elements);
		} catch (Throwable t) {
			logger.error(t.getMessage(), t);
			response.setCode(ResponseBase.CODE_ERROR);
			response.setMessage(t.getMessage());
		}
		return response;
	}
}
