/*
 * Applies exclusion changes to the bucket elements of one project over AJAX and returns the
 * service outcome in a ResponseWrapper. A POST carries a BucketElementExclusionChanges body, and
 * its add and remove lists go straight to ProjectElementService. A DELETE carries a list of
 * element ids whose exclusions the service clears. Both handlers start from an OK wrapper and turn
 * any Throwable into an error code plus the throwable's message, so the client receives a wrapper
 * body instead of an exception response.
 */
package co.melnoria.plantview.local.web.ajax.controller;

import co.melnoria.components.annotations.web.WebController;
import co.melnoria.components.rest.ResponseBase;
import co.melnoria.components.rest.ResponseWrapper;
import co.melnoria.plantview.local.components.service.ProjectElementService;
import co.melnoria.plantview.local.web.handler.PartitionKeyHandlerMethodArgumentResolver;
import co.melnoria.projects.domain.BaseBucketElement;
import co.melnoria.projects.domain.BucketElement;
import co.melnoria.projects.domain.BucketElementExclusion;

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
@RequestMapping("ajax/controller/bucket/elements/exclusions")
public class BucketElementExclusionAjaxController {
	protected static final Logger logger = LoggerFactory.getLogger(BucketElementExclusionAjaxController.class);
	@Autowired private ProjectElementService elementService;
		
	/**
	 * JSON body of the POST handler. If either list is missing, its getter returns null, and that
	 * null goes to the service unchanged.
	 */
	public static class BucketElementExclusionChanges {
		private List<BucketElementExclusion> toadd;
		private List<BucketElementExclusion> toremove;
		public List<BucketElementExclusion> getToadd() {
			return toadd;
		}
		public void setToadd(List<BucketElementExclusion> toadd) {
			this.toadd = toadd;
		}
		public List<BucketElementExclusion> getToremove() {
			return toremove;
		}
		public void setToremove(List<BucketElementExclusion> toremove) {
			this.toremove = toremove;
		}
	}
	
	@RequestMapping(value = "{projectId}", method = RequestMethod.POST)
	@ResponseBody public ResponseWrapper<ProjectElementService.UpdateExclusionsResult>
	saveExclusionChanges(Map<String, Object> model, @PartitionKeyHandlerMethodArgumentResolver.PartitionKey String partitionKey, @PathVariable String projectId, 
			@RequestBody BucketElementExclusionChanges changes) {
		// Starts as OK and only the catch block below downgrades it, so a successful call returns
		// the service result with the OK code.
		ResponseWrapper<ProjectElementService.UpdateExclusionsResult> response = ResponseWrapper.wrapOk();
		try {			
			ProjectElementService.UpdateExclusionsResult exclusionsResult = elementService
					.updateBucketElementExclusion(partitionKey, projectId, changes.getToadd(), changes.getToremove());
			response.setResponse(exclusionsResult);
		} catch (Throwable t) {
			logger.error(t.getMessage(), t);
			response.setCode(ResponseBase.CODE_ERROR);
			response.setMessage(t.getMessage());
		}
		return response;
	}

	@RequestMapping(value = "{projectId}", method = RequestMethod.DELETE)
	@ResponseBody public ResponseWrapper<List<BucketElement>>
	deleteExclusionAll(@PartitionKeyHandlerMethodArgumentResolver.PartitionKey String partitionKey, @PathVariable String projectId, 
			@RequestBody List<BaseBucketElement.BucketElementId> beids) {
		ResponseWrapper<List<BucketElement>> response = ResponseWrapper.wrapOk();
		try {			
			// The ids come from the DELETE request body, and the list of elements the service
			// returns becomes the response payload.
			List<BucketElement> elements = elementService.deleteBucketElementExclusionAll(partitionKey, projectId, beids);
			response.setResponse(elements);
		} catch (Throwable t) {
			logger.error(t.getMessage(), t);
			response.setCode(ResponseBase.CODE_ERROR);
			response.setMessage(t.getMessage());
		}
		return response;
	}
}
