/*
 * Serves hotspot links to bucket elements: listing a hotspot's links, searching for bucket
 * elements to link, and adding or removing links. Listing and searching use
 * ProjectHotspotLinkSearchService with a merged project from LocalProjectCache. Add and delete
 * pass a composite hotspot id and the element ids straight to ProjectElementService. Failures are
 * logged with the project and hotspot ids and returned through setMessageError instead of an HTTP
 * error status.
 */
package co.melnoria.plantview.local.web.ajax.controller;

import co.melnoria.components.annotations.web.WebController;
import co.melnoria.components.errors.ThrowableUtils;
import co.melnoria.components.rest.ResponseBase;
import co.melnoria.components.rest.ResponseWrapper;
import co.melnoria.plantview.local.components.ProjectMerged;
import co.melnoria.plantview.local.components.service.ProjectElementService;
import co.melnoria.plantview.local.components.service.ProjectHotspotLinkSearchService;
import co.melnoria.plantview.local.components.service.ProjectHotspotLinkSearchService.BucketElementSearchRequest;
import co.melnoria.plantview.local.components.session.LocalProjectCache;
import co.melnoria.plantview.local.web.handler.PartitionKeyHandlerMethodArgumentResolver.PartitionKey;
import co.melnoria.projects.domain.BaseBucketElement.BucketElementId;
import co.melnoria.projects.domain.ProjectHotspot.ProjectHotspotId;

import java.util.List;
import java.util.Optional;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.http.HttpStatus;
import org.springframework.web.bind.annotation.DeleteMapping;
import org.springframework.web.bind.annotation.PathVariable;
import org.springframework.web.bind.annotation.PostMapping;
import org.springframework.web.bind.annotation.PutMapping;
import org.springframework.web.bind.annotation.RequestBody;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestParam;
import org.springframework.web.bind.annotation.ResponseBody;
import org.springframework.web.bind.annotation.ResponseStatus;

@WebController
@RequestMapping("ajax/controller/project/hotspot/links")
public class ProjectHotspotLinkAjaxController {

	protected static final Logger logger = LoggerFactory.getLogger(ProjectHotspotLinkAjaxController.class);

	@Autowired
	private LocalProjectCache localCache;

	@Autowired
	private ProjectElementService elementService;

	@Autowired
	private ProjectHotspotLinkSearchService searchService;

	@ResponseBody
    @ResponseStatus(code = HttpStatus.OK)
    @PostMapping("list/{projectId}/{hotspotId}")
	public ResponseWrapper<?> listHotspotLinks(
			@PartitionKey String partitionKey,
			@PathVariable String projectId
			, @PathVariable String hotspotId
			, @RequestParam Optional<String> map) {
		ProjectMerged merged = localCache.getProject(partitionKey, projectId);
		// On success this wrapper is replaced by a new one holding the result; on failure this
		// initial OK wrapper receives the error message.
		ResponseWrapper<?> response = ResponseWrapper.wrapOk();
		try {
			if (map.isPresent()) {
				// The map parameter picks the listing: "be" in any case, for example "BE", selects
				// bucket-element links, while any other value or no parameter falls back to the
				// general link listing.
				switch(map.get().toLowerCase()) {
					case "be" :
						response = ResponseWrapper.wrapOk(searchService.listHotspotLinkBucketElement(merged, hotspotId));
						break;
					default :
						response = ResponseWrapper.wrapOk(searchService.listHotspotLink(merged, hotspotId));
				}
			} else {
				response = ResponseWrapper.wrapOk(searchService.listHotspotLink(merged, hotspotId));
			}
		} catch(Exception x) {
			logger.error("list hotspot link projectId="+projectId+", hotspotId="+hotspotId+", map="+map, x);
			// The client receives the message that ThrowableUtils resolves from the exception's
			// causes, not simply the top-level message.
			response.setMessageError(ThrowableUtils.resolveCauseMessage(x));
		}
		return response;
	}

	@ResponseBody
    @ResponseStatus(code = HttpStatus.OK)
    @PostMapping("/search/{projectId}")
	public ResponseWrapper<?> bucketElementSearch(
			@PartitionKey String partitionKey,
			@PathVariable String projectId
			, @RequestParam Optional<String> groupBy
			, @RequestBody BucketElementSearchRequest request) {
		ProjectMerged merged = localCache.getProject(partitionKey, projectId);
		ResponseWrapper<?> response = ResponseWrapper.wrapOk();
		try {

			// With groupBy present, its value is passed to the grouped search overload; otherwise
			// the ungrouped search runs.
			if(groupBy.isPresent()) {
				response = ResponseWrapper.wrapOk(searchService.searchHotspotLinkBucketElement(merged, request, groupBy.get()));
			} else {
				response = ResponseWrapper.wrapOk(searchService.searchHotspotLinkBucketElement(merged, request));
			}

		} catch(Exception x) {
			// The hotspot id in this log line comes from the request body, because the path
			// carries only the project id.
			logger.error("search hotspot link bucket element projectId="+projectId+", hotspotId="+request.getHotspotId(), x);
			response.setMessageError(ThrowableUtils.resolveCauseMessage(x));
		}

		return response;

	}

	@ResponseBody
    @ResponseStatus(code = HttpStatus.OK)
    @PutMapping("{projectId}/{hotspotId}")
    public ResponseBase addHotspotlink(@PartitionKey String partitionKey,
    		  @PathVariable String projectId
    		, @PathVariable String hotspotId
    		, @RequestBody List<BucketElementId> elementIds) {

		// The response has no payload; it carries only the OK code or the error message.
		ResponseBase response = ResponseBase.ok();

		// The composite id joins the path's project and hotspot ids and is built before the try.
		ProjectHotspotId id = ProjectHotspotId.with(projectId, hotspotId);

    	try {
    		elementService.insertHotspotLinks(partitionKey, id, elementIds);
    	} catch (Throwable t) {
    		logger.error("add hotspot link projectId="+projectId+", hotspotId="+hotspotId, t);
    		// Unlike list and search, this passes the throwable's own message rather than the
    		// resolved cause message.
    		response.setMessageError(t.getMessage());
    	}
        return response;
    }

	@ResponseBody
    @ResponseStatus(code = HttpStatus.OK)
    @DeleteMapping("{projectId}/{hotspotId}")
    public ResponseBase deleteHotspotlink(@PartitionKey String partitionKey,
    		  @PathVariable String projectId
    		, @PathVariable String hotspotId
    		, @RequestBody List<BucketElementId> elementIds) {
        // Built with an explicit CODE_OK; success returns no payload.
        ResponseBase response = new ResponseBase();
        response.setCode(ResponseBase.CODE_OK);

        ProjectHotspotId id = ProjectHotspotId.with(projectId, hotspotId);

    	try {
    		// The body's bucket element ids name the links to remove from this hotspot.
    		elementService.deleteHotspotLinks(partitionKey, id, elementIds);
    	} catch (Throwable t) {
    		logger.error("delete hotspot link projectId="+projectId+", hotspotId="+hotspotId, t);
    		response.setMessageError(t.getMessage());
    	}
        return response;
    }

}
