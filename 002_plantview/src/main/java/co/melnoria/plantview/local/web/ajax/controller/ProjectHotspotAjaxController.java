/*
 * Serves the AJAX endpoints that list, filter, read, create, update, rename and delete project
 * hotspots and their coordinates. Most handlers first get a merged project view from
 * LocalProjectCache using the partition key and project id, then hand it to ProjectElementService
 * or ProjectHotspotFilterService. Create, update, rename and single delete pass the partition key
 * straight to the service instead. Every handler catches any Throwable and reports it inside the
 * ResponseWrapper as an error or warning code with the message, so clients must read the code
 * field rather than rely on the HTTP status.
 */
package co.melnoria.plantview.local.web.ajax.controller;

import co.melnoria.components.annotations.web.WebController;
import co.melnoria.components.rest.ResponseBase;
import co.melnoria.components.rest.ResponseWrapper;
import co.melnoria.plantview.local.components.ProjectMerged;
import co.melnoria.plantview.local.components.exceptions.ProjectException;
import co.melnoria.plantview.local.components.exceptions.ProjectRenameException;
import co.melnoria.plantview.local.components.service.ProjectElementService;
import co.melnoria.plantview.local.components.service.ProjectElementService.HotspotCoordinates;
import co.melnoria.plantview.local.components.service.ProjectHotspotFilterService;
import co.melnoria.plantview.local.components.service.ProjectHotspotFilterService.HotspotFilter;
import co.melnoria.plantview.local.components.session.LocalProjectCache;
import co.melnoria.plantview.local.web.handler.PartitionKeyHandlerMethodArgumentResolver.PartitionKey;
import co.melnoria.projects.domain.ProjectHotspot;

import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.http.HttpStatus;
import org.springframework.web.bind.annotation.DeleteMapping;
import org.springframework.web.bind.annotation.GetMapping;
import org.springframework.web.bind.annotation.PathVariable;
import org.springframework.web.bind.annotation.PostMapping;
import org.springframework.web.bind.annotation.PutMapping;
import org.springframework.web.bind.annotation.RequestBody;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.ResponseBody;
import org.springframework.web.bind.annotation.ResponseStatus;

@WebController
@RequestMapping("ajax/controller/project/hotspots")
public class ProjectHotspotAjaxController {

	protected static final Logger logger = LoggerFactory.getLogger(ProjectHotspotAjaxController.class);

	@Autowired
	private LocalProjectCache localProjectCache;

	@Autowired
	private ProjectElementService elementService;

	@Autowired
	private ProjectHotspotFilterService filterService;

	@ResponseBody
	@PostMapping("filtered/{projectId}")
	public ResponseWrapper<List<ProjectHotspot>> listHotspotFiltered(@PartitionKey String partitionKey,
			@PathVariable String projectId, @RequestBody HotspotFilter filter) {
		ResponseWrapper<List<ProjectHotspot>> response = ResponseWrapper.wrapOk();
		// The project lookup sits before the try, so a failure here is not turned into CODE_ERROR
		// and propagates to the framework instead.
		ProjectMerged merged = localProjectCache.getProject(partitionKey, projectId);
		try {
			// The request body's filter decides which hotspots of the merged project the filter
			// service returns, and that list becomes the payload.
			List<ProjectHotspot> hotspots = filterService.listHotspotFiltered(merged, filter);
			response.setResponse(hotspots);
		} catch (Throwable t) {
			// Catching Throwable also covers Errors; the OK code is overwritten with CODE_ERROR
			// and the throwable's message is sent to the client, with no payload set.
			logger.error(t.getMessage(), t);
			response.setCode(ResponseBase.CODE_ERROR);
			response.setMessage(t.getMessage());
		}
		return response;
	}

	@ResponseBody
	@ResponseStatus(code = HttpStatus.OK)
	@GetMapping("{projectId}")
	public ResponseWrapper<List<ProjectHotspot>> listHotspot(@PartitionKey String partitionKey,
			@PathVariable String projectId) {
		ProjectMerged merged = localProjectCache.getProject(partitionKey, projectId);
		// The wrapper starts with CODE_OK, so the success path only needs to attach the payload.
		ResponseWrapper<List<ProjectHotspot>> response = new ResponseWrapper<>();
		response.setCode(ResponseBase.CODE_OK);
		try {
			List<ProjectHotspot> hotspots = elementService.listHotspot(merged);
			response.setResponse(hotspots);
		} catch (Throwable t) {
			logger.error(t.getMessage(), t);
			response.setCode(ResponseBase.CODE_ERROR);
			response.setMessage(t.getMessage());
		}
		return response;
	}

	@ResponseBody
	@ResponseStatus(code = HttpStatus.OK)
	@GetMapping("coords/{projectId}/{hotspotId}")
	public ResponseWrapper<HotspotCoordinates> findHotspotCoordinates(@PartitionKey String partitionKey,
			@PathVariable String projectId, @PathVariable String hotspotId) {
		ProjectMerged merged = localProjectCache.getProject(partitionKey, projectId);
		ResponseWrapper<HotspotCoordinates> response = ResponseWrapper.wrapOk();
		try {
			// Coordinates are looked up for one hotspot id against the merged project view, not
			// against the partition key alone.
			HotspotCoordinates coordinates = elementService.findHotspotCoordinates(merged, hotspotId);
			response.setResponse(coordinates);
		} catch (Throwable t) {
			logger.error(t.getMessage(), t);
			response.setCode(ResponseBase.CODE_ERROR);
			response.setMessage(t.getMessage());
		}
		return response;
	}

	@ResponseBody
	@ResponseStatus(code = HttpStatus.OK)
	@DeleteMapping("coords/{projectId}/{hotspotId}")
	public ResponseWrapper<HotspotCoordinates> deleteHotspotCoordinates(@PartitionKey String partitionKey,
			@PathVariable String projectId, @PathVariable String hotspotId, @RequestBody List<String> coordsIds) {
		ProjectMerged merged = localProjectCache.getProject(partitionKey, projectId);
		ResponseWrapper<HotspotCoordinates> response = ResponseWrapper.wrapOk();
		try {
			// The body lists the ids of the coordinates to remove from this hotspot; on success
			// the response carries only the OK code and no payload.
			elementService.bulkDeleteHotspotCoords(merged, hotspotId, coordsIds);
		} catch (Throwable t) {
			logger.error(t.getMessage(), t);
			response.setCode(ResponseBase.CODE_ERROR);
			response.setMessage(t.getMessage());
		}
		return response;
	}

	@ResponseBody
	@ResponseStatus(code = HttpStatus.OK)
	@GetMapping("{projectId}/{hotspotId}")
	public ResponseWrapper<ProjectHotspot> selectHotspot(@PartitionKey String partitionKey,
			@PathVariable String projectId, @PathVariable String hotspotId) {
		ProjectMerged merged = localProjectCache.getProject(partitionKey, projectId);
		ResponseWrapper<ProjectHotspot> response = ResponseWrapper.wrapOk();
		try {
			// The composite hotspot id is built from the two path segments, so a hotspot id is
			// only found within the project named in the path.
			ProjectHotspot hotspot = elementService.selectHotspot(merged,
					ProjectHotspot.ProjectHotspotId.with(projectId, hotspotId));
			response.setResponse(hotspot);
		} catch (Throwable t) {
			logger.error(t.getMessage(), t);
			response.setCode(ResponseBase.CODE_ERROR);
			response.setMessage(t.getMessage());
		}
		return response;
	}

	@ResponseBody
	@ResponseStatus(code = HttpStatus.OK)
	@PutMapping("{projectId}")
	public ResponseWrapper<ProjectHotspot> createHotspot(@PartitionKey String partitionKey,
			@PathVariable String projectId, @RequestBody ProjectHotspot hotspot) {
		ResponseWrapper<ProjectHotspot> response = new ResponseWrapper<>();
		response.setCode(ResponseBase.CODE_OK);
		try {
			// The path's projectId is not passed here; the service receives only the partition key
			// and the hotspot from the body.
			ProjectHotspot createdHotspot = elementService.createHotspot(partitionKey, hotspot);
			response.setResponse(createdHotspot);
		} catch (Throwable t) {
			// A ProjectException is treated as an expected outcome: it is returned as CODE_WARNING
			// without being logged, while any other throwable is logged and returned as
			// CODE_ERROR; both cases send the message.
			if (t instanceof ProjectException) {
				response.setCode(ResponseBase.CODE_WARNING);
			} else {
				logger.error(t.getMessage(), t);
				response.setCode(ResponseBase.CODE_ERROR);
			}
			response.setMessage(t.getMessage());
		}
		return response;
	}

	@ResponseBody
	@ResponseStatus(code = HttpStatus.OK)
	@PostMapping("{projectId}")
	public ResponseWrapper<ProjectHotspot> updateHotspot(@PartitionKey String partitionKey,
			@PathVariable String projectId, @RequestBody ProjectHotspot hotspot) {

		ResponseWrapper<ProjectHotspot> response = new ResponseWrapper<>();
		response.setCode(ResponseBase.CODE_OK);
		try {
			// As with create, only the partition key and the body's hotspot reach the service; the
			// path's projectId is unused.
			ProjectHotspot updatedHotspot = elementService.updateHotspot(partitionKey, hotspot);
			response.setResponse(updatedHotspot);
		} catch (Throwable t) {
			logger.error(t.getMessage(), t);
			response.setCode(ResponseBase.CODE_ERROR);
			response.setMessage(t.getMessage());
		}
		return response;
	}

	@ResponseBody
	@ResponseStatus(code = HttpStatus.OK)
	@PostMapping("{projectId}/rename")
	public ResponseWrapper<ProjectHotspot> renameHotspot(@PartitionKey String partitionKey,
			@PathVariable String projectId, @RequestBody ProjectHotspot hotspot) {

		ResponseWrapper<ProjectHotspot> response = ResponseWrapper.wrapOk();

		try {
			// The renamed hotspot returned by the service becomes the payload.
			ProjectHotspot renamedHotspot = elementService.renameHotspot(partitionKey, hotspot);
			response.setResponse(renamedHotspot);
		} catch (Throwable t) {
			// Only ProjectRenameException is downgraded to a warning without logging; everything
			// else, including a plain ProjectException, is logged as an error.
			if (t instanceof ProjectRenameException) {
				response.setCode(ResponseBase.CODE_WARNING);
			} else {
				logger.error(t.getMessage(), t);
				response.setCode(ResponseBase.CODE_ERROR);
			}
			response.setMessage(t.getMessage());
		}
		return response;
	}

	@ResponseBody
	@ResponseStatus(code = HttpStatus.OK)
	@DeleteMapping("{projectId}/{hotspotId}")
	public ResponseWrapper<ProjectHotspot> deleteHotspot(@PartitionKey String partitionKey,
			@PathVariable String projectId, @PathVariable String hotspotId) {
		ResponseWrapper<ProjectHotspot> response = new ResponseWrapper<>();
		response.setCode(ResponseBase.CODE_OK);
		try {
			// The hotspot to delete is named by the path's project and hotspot ids, and the
			// service returns the deleted hotspot as the payload.
			ProjectHotspot deletedHotspot = elementService.deleteHotspot(partitionKey,
					ProjectHotspot.ProjectHotspotId.with(projectId, hotspotId));
			response.setResponse(deletedHotspot);
		} catch (Throwable t) {
			logger.error(t.getMessage(), t);
			response.setCode(ResponseBase.CODE_ERROR);
			response.setMessage(t.getMessage());
		}
		return response;
	}

	@ResponseBody
	@ResponseStatus(code = HttpStatus.OK)
	@DeleteMapping("bulk/{projectId}")
	public ResponseWrapper<List<ProjectHotspot>> bulkDeleteHotspot(@PartitionKey String partitionKey,
			@PathVariable String projectId, @RequestBody List<String> hotspotIds) {

		ProjectMerged merged = localProjectCache.getProject(partitionKey, projectId);
		ResponseWrapper<List<ProjectHotspot>> response = ResponseWrapper.wrapOk();

		try {
			// Partition key and exclusion id are taken from the merged project rather than from
			// the request; the body supplies the hotspot ids, and the service's list of deleted
			// hotspots is returned.
			List<ProjectHotspot> deletedHotspots = elementService.deleteHotspots(merged.getPartitionKey(), projectId,
					merged.getExclusionId(), hotspotIds);
			response.setResponse(deletedHotspots);
		} catch (Throwable t) {
			logger.error(t.getMessage(), t);
			response.setCode(ResponseBase.CODE_ERROR);
			response.setMessage(t.getMessage());
		}
		return response;
	}
}
