/*
 * Runs a bucket element search against one project from the local project cache and returns the
 * results in a ResponseWrapper. The project is looked up by partition key and project id. It is
 * then passed with the posted search request to BucketElementSearchService. The optional groupBy
 * query parameter decides between the grouped and the ungrouped search.
 */
package co.melnoria.plantview.local.web.ajax.controller;

import co.melnoria.components.annotations.web.WebController;
import co.melnoria.components.errors.ThrowableUtils;
import co.melnoria.components.rest.ResponseWrapper;
import co.melnoria.plantview.local.components.ProjectMerged;
import co.melnoria.plantview.local.components.service.BucketElementSearchRequest;
import co.melnoria.plantview.local.components.service.BucketElementSearchService;
import co.melnoria.plantview.local.components.session.LocalProjectCache;
import co.melnoria.plantview.local.web.handler.PartitionKeyHandlerMethodArgumentResolver;

import java.util.Optional;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.http.HttpStatus;
import org.springframework.web.bind.annotation.PathVariable;
import org.springframework.web.bind.annotation.PostMapping;
import org.springframework.web.bind.annotation.RequestBody;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestParam;
import org.springframework.web.bind.annotation.ResponseBody;
import org.springframework.web.bind.annotation.ResponseStatus;

@WebController
@RequestMapping("ajax/controller/bucket/elements/search")
public class BucketElementSearchAjaxController {
	protected static final Logger logger = LoggerFactory.getLogger(BucketElementSearchAjaxController.class);	
	@Autowired private LocalProjectCache localProjectCache;
	@Autowired private BucketElementSearchService searchService;
	
	@ResponseBody @ResponseStatus(HttpStatus.OK)
	@PostMapping("{projectId}")
	public ResponseWrapper<?> search(@PartitionKeyHandlerMethodArgumentResolver.PartitionKey String partitionKey, @PathVariable String projectId, @RequestParam Optional<String> groupBy,
			@RequestBody BucketElementSearchRequest request) {
		// The lookup sits before the try block, so anything it throws is not turned into an error
		// wrapper by this method.
		ProjectMerged merged = localProjectCache.getProject(partitionKey, projectId);		
		ResponseWrapper<?> response = ResponseWrapper.wrapOk();
		try {
			// With groupBy present, for example ?groupBy=x, the three-argument search overload
			// runs with "x". Without it, the two-argument overload runs.
			if (groupBy.isPresent()) {
				response = ResponseWrapper.wrapOk(searchService.search(merged, request, groupBy.get()));
			} else {
				response = ResponseWrapper.wrapOk(searchService.search(merged, request));
			}
		} catch (Exception x) {
			logger.error("element search projectId=" + projectId, x);
			// The response variable is reassigned only when a search returns. On failure it still
			// holds the initial OK wrapper, which is then marked as an error carrying the cause
			// message that ThrowableUtils resolves.
			response.setMessageError(ThrowableUtils.resolveCauseMessage(x));
		}
		return response;
	}
}
