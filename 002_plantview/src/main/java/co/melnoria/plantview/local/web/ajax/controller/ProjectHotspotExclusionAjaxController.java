/*
 * Manages hotspot exclusions over AJAX: adding or removing exclusion ids for a single hotspot,
 * applying a batch of additions and removals across a project, and a bulk delete over a list of
 * ids. Each handler delegates to ProjectElementService and reports any failure as CODE_ERROR with
 * the throwable's message inside a ResponseWrapper. Only the bulk delete resolves the merged
 * project from LocalProjectCache, taking its partition key and exclusion id from that view rather
 * than from the request.
 */
package co.melnoria.plantview.local.web.ajax.controller;

import co.melnoria.components.annotations.web.WebController;
import co.melnoria.components.rest.ResponseBase;
import co.melnoria.components.rest.ResponseWrapper;
import co.melnoria.plantview.local.components.ProjectMerged;
import co.melnoria.plantview.local.components.service.ProjectElementService;
import co.melnoria.plantview.local.components.service.ProjectElementService.UpdateExclusionsResult;
import co.melnoria.plantview.local.components.session.LocalProjectCache;
import co.melnoria.plantview.local.web.handler.PartitionKeyHandlerMethodArgumentResolver.PartitionKey;
import co.melnoria.projects.domain.ProjectCompany;
import co.melnoria.projects.domain.ProjectHotspot;
import co.melnoria.projects.domain.ProjectHotspotExclusion;

import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.web.bind.annotation.DeleteMapping;
import org.springframework.web.bind.annotation.PathVariable;
import org.springframework.web.bind.annotation.PostMapping;
import org.springframework.web.bind.annotation.PutMapping;
import org.springframework.web.bind.annotation.RequestBody;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.ResponseBody;

@WebController
@RequestMapping(value = "ajax/controller/project/hotspot/exclusions")
public class ProjectHotspotExclusionAjaxController {

	protected static final Logger logger = LoggerFactory.getLogger(ProjectHotspotExclusionAjaxController.class);

	@Autowired
	private LocalProjectCache localProjectCache;

	@Autowired
	private ProjectElementService elementService;

	@ResponseBody
    @PutMapping("{projectId}/{hotspotId}")
    public ResponseWrapper<List<ProjectCompany>> saveExclusionChanges(@PartitionKey String partitionKey,
    		  @PathVariable String projectId
    		, @PathVariable String hotspotId
    		, @RequestBody List<String> exclusionIds) {
        ResponseWrapper<List<ProjectCompany>> response = ResponseWrapper.wrapOk();
    	try {
    		// The body's exclusion ids are inserted for this hotspot, and the list of
    		// ProjectCompany records the service returns is sent back as the payload.
    		List<ProjectCompany> exclusions = elementService.insertHotspotExclusion(partitionKey, projectId, hotspotId, exclusionIds);
    		response.setResponse(exclusions);
    	} catch (Throwable t) {
    		// On any throwable the payload stays unset, and the OK code from wrapOk is replaced by
    		// CODE_ERROR with the message.
    		logger.error(t.getMessage(), t);
    		response.setCode(ResponseBase.CODE_ERROR);
    		response.setMessage(t.getMessage());
    	}
        return response;
    }

	@ResponseBody
    @DeleteMapping("{projectId}/{hotspotId}")
    public ResponseWrapper<List<ProjectCompany>> deleteExclusion(@PartitionKey String partitionKey,
			  @PathVariable String projectId
    		, @PathVariable String hotspotId
    		, @RequestBody List<String> exclusionIds) {
        ResponseWrapper<List<ProjectCompany>> response = ResponseWrapper.wrapOk();
    	try {
    		// Mirrors the insert handler but removes the listed exclusion ids; the request needs a
    		// DELETE with a JSON body.
    		List<ProjectCompany> exclusions = elementService.deleteHotspotExclusion(partitionKey, projectId, hotspotId, exclusionIds);
    		response.setResponse(exclusions);
    	} catch (Throwable t) {
    		logger.error(t.getMessage(), t);
    		response.setCode(ResponseBase.CODE_ERROR);
    		response.setMessage(t.getMessage());
    	}
        return response;
    }

	/**
	 * Request body for the batch update, with the JSON properties toadd and toremove bound through
	 * the getters and setters; a list missing from the JSON stays null and is passed to the
	 * service as is.
	 */
	public static class ProjectHotspotExclusionChanges {
		private List<ProjectHotspotExclusion> toadd;
		private List<ProjectHotspotExclusion> toremove;

		public List<ProjectHotspotExclusion> getToadd() {
			return toadd;
		}
		public void setToadd(List<ProjectHotspotExclusion> toadd) {
			this.toadd = toadd;
		}
		public List<ProjectHotspotExclusion> getToremove() {
			return toremove;
		}
		public void setToremove(List<ProjectHotspotExclusion> toremove) {
			this.toremove = toremove;
		}


	}
	/**
	 * This overload shares its Java name with the PUT handler; Spring routes the two by their
	 * mappings, POST on the project path versus PUT on the project and hotspot path.
	 */
	@ResponseBody
    @PostMapping("{projectId}")
    public ResponseWrapper<UpdateExclusionsResult> saveExclusionChanges(@PartitionKey String partitionKey,
  		  @PathVariable String projectId,
  		@RequestBody ProjectHotspotExclusionChanges changes) {

		ResponseWrapper<UpdateExclusionsResult> response = ResponseWrapper.wrapOk();

		try {

			// Additions and removals go to the service together in one call, and its
			// UpdateExclusionsResult becomes the payload.
			UpdateExclusionsResult exclusionsResult = elementService.updateProjectHotspotExclusion(partitionKey, projectId
					, changes.getToadd()
					, changes.getToremove());

			response.setResponse(exclusionsResult);

		} catch (Throwable t) {
    		logger.error(t.getMessage(), t);
    		response.setCode(ResponseBase.CODE_ERROR);
    		response.setMessage(t.getMessage());
		}

		return response;
    }

	@ResponseBody
    @DeleteMapping("{projectId}")
    public ResponseWrapper<List<ProjectHotspot>> deleteTagAll(
    		  @PartitionKey String partitionKey
    		, @PathVariable String projectId
    		, @RequestBody List<String> phids) {

		// The lookup runs before the try, so a failure here propagates instead of being wrapped as
		// CODE_ERROR.
		ProjectMerged merged = localProjectCache.getProject(partitionKey, projectId);

        ResponseWrapper<List<ProjectHotspot>> response = ResponseWrapper.wrapOk();

    	try {

    		// The body's phids are passed with the merged project's partition key and exclusion
    		// id, and the service's returned hotspot list is the payload.
    		List<ProjectHotspot> elements
    			= elementService.deleteProjectHotspotTagAll(merged.getPartitionKey(), projectId, merged.getExclusionId(), phids);
    		response.setResponse(elements);

    	} catch (Throwable t) {
    		logger.error(t.getMessage(), t);
    		response.setCode(ResponseBase.CODE_ERROR);
    		response.setMessage(t.getMessage());
    	}
        return response;
    }


}
