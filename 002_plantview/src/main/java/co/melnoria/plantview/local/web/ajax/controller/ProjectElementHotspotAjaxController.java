/*
 * Serves AJAX endpoints that list, read, create, locate, relocate and delete the hotspots attached
 * to one project element. Each handler first resolves the merged project from LocalProjectCache
 * using the partition key and project id. It then builds the element or hotspot id from path
 * variables and delegates to ProjectElementService. Failures inside the service calls are caught.
 * They come back as an error or warning in the ResponseWrapper, or as an empty 404 for the
 * location lookup, never as a thrown exception.
 */
package co.melnoria.plantview.local.web.ajax.controller;

import co.melnoria.components.annotations.web.WebController;
import co.melnoria.components.errors.ThrowableUtils;
import co.melnoria.components.rest.ResponseBase;
import co.melnoria.components.rest.ResponseWrapper;
import co.melnoria.plantview.local.components.ProjectMerged;
import co.melnoria.plantview.local.components.hotspots.exceptions.HotspotSpatialException;
import co.melnoria.plantview.local.components.hotspots.spatial.engines.SpatialEngineException;
import co.melnoria.plantview.local.components.service.ProjectElementService;
import co.melnoria.plantview.local.components.service.ProjectElementService.HotspotLocations;
import co.melnoria.plantview.local.components.session.LocalProjectCache;
import co.melnoria.plantview.local.web.handler.PartitionKeyHandlerMethodArgumentResolver.PartitionKey;
import co.melnoria.projects.domain.BaseProjectElement;
import co.melnoria.projects.domain.BaseProjectElementHotspot;
import co.melnoria.projects.domain.ProjectElementHotspot;

import java.util.List;
import java.util.Optional;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.http.HttpStatus;
import org.springframework.http.ResponseEntity;
import org.springframework.web.bind.annotation.DeleteMapping;
import org.springframework.web.bind.annotation.GetMapping;
import org.springframework.web.bind.annotation.PathVariable;
import org.springframework.web.bind.annotation.PostMapping;
import org.springframework.web.bind.annotation.PutMapping;
import org.springframework.web.bind.annotation.RequestBody;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestParam;
import org.springframework.web.bind.annotation.ResponseBody;
import org.springframework.web.bind.annotation.ResponseStatus;

@WebController
@RequestMapping("ajax/controller/project/element/hotspots")
public class ProjectElementHotspotAjaxController {

	protected final static Logger logger = LoggerFactory.getLogger(ProjectElementHotspotAjaxController.class);

	@Autowired
	private LocalProjectCache localProjectCache;

	@Autowired
	private ProjectElementService elementService;

	@ResponseBody
	@ResponseStatus(HttpStatus.OK)
	@GetMapping(value = "{projectId}/{elementUuid}")
	public ResponseWrapper<List<?>> listElementHotspot(@PartitionKey String partitionKey,
			@PathVariable String projectId, @PathVariable String elementUuid, @RequestParam Optional<Boolean> withlinks) {

		// getProject runs before the try block, so an exception it throws is not converted into a
		// CODE_ERROR response here.
		ProjectMerged merged = localProjectCache.getProject(partitionKey, projectId);

		ResponseWrapper<List<?>> response = new ResponseWrapper<>();
		response.setCode(ResponseBase.CODE_OK);

		// The composite element id is just projectId plus the element UUID, both taken from the
		// path.
		BaseProjectElement.ProjectElementId elementId = new BaseProjectElement.ProjectElementId();
		elementId.setProjectId(projectId);
		elementId.setUuid(elementUuid);

		List<?> hotspots = null;

		try {

			// An absent withlinks defaults to true, so listElementHotspotByElementId runs. Only an
			// explicit withlinks=false selects the base hotspot list. The List<?> type lets either
			// service result be returned.
			if (withlinks.orElse(true)) {
				hotspots = this.elementService.listElementHotspotByElementId(merged, elementId);
			} else {
				hotspots = this.elementService.listBaseElementHotspotByElementId(merged, elementId);
			}

			response.setResponse(hotspots);

		} catch (Throwable t) {
			// Every Throwable is logged and reported as CODE_ERROR with its own message, and the
			// wrapper payload stays unset.
			ProjectElementHotspotAjaxController.logger.error(t.getMessage(), t);
			response.setCode(ResponseBase.CODE_ERROR);
			response.setMessage(t.getMessage());
		}

		return response;

	}

	@ResponseBody
	@ResponseStatus(HttpStatus.OK)
	@GetMapping(value = "{projectId}")
	public ResponseEntity<HotspotLocations> mapElementByHotspotId(@PartitionKey String partitionKey,
			@PathVariable String projectId, @RequestParam String hotspotId) {

		// Here the service returns a HotspotLocations for a hotspot id given as a query parameter,
		// and the body is that object itself rather than a ResponseWrapper.
		ProjectMerged merged = localProjectCache.getProject(partitionKey, projectId);

		ResponseEntity<HotspotLocations> response = null;

		try {

			HotspotLocations locations = this.elementService.findHotspotLocations(merged, hotspotId);
			response = ResponseEntity.ok(locations);

		} catch (Throwable error) {

			// Logging is skipped when ThrowableUtils.isNotInstanceOfCause says the error involves
			// a SpatialEngineException. The response is an empty 404 whether or not it was logged.
			if (ThrowableUtils.isNotInstanceOfCause(error, SpatialEngineException.class)) {
				ProjectElementHotspotAjaxController.logger.error(error.getMessage(), error);
			}

			response = new ResponseEntity<>(HttpStatus.NOT_FOUND);
		}

		return response;

	}

	@ResponseBody
	@ResponseStatus(HttpStatus.OK)
	@GetMapping(value = "{projectId}/{elementUuid}/{elementHotspotId}")
	public ResponseWrapper<BaseProjectElementHotspot> selectElementHotspot(@PartitionKey String partitionKey,
			@PathVariable String projectId, @PathVariable String elementUuid, @PathVariable String elementHotspotId,
			@RequestParam Optional<String> hotspotId,
			@RequestParam Optional<Boolean> light) {

		ProjectMerged merged = localProjectCache.getProject(partitionKey, projectId);

		ResponseWrapper<BaseProjectElementHotspot> response = new ResponseWrapper<>();
		response.setCode(ResponseBase.CODE_OK);

		// The hotspot is addressed by three path parts (project, element UUID, element hotspot
		// id). The optional hotspotId query parameter is passed to the service unchanged.
		BaseProjectElementHotspot.ProjectElementHotspotId elementId = new BaseProjectElementHotspot.ProjectElementHotspotId();
		elementId.setProjectId(projectId);
		elementId.setElementUuid(elementUuid);
		elementId.setElementHotspotId(elementHotspotId);

		try {
			BaseProjectElementHotspot hotspot = null;

			// light defaults to false. With light=true the base hotspot is fetched and its notes
			// and title are set to null before it is returned, so the response carries neither
			// field.
			if (light.orElse(false)) {
				hotspot = this.elementService.selectBaseElementHotspot(merged, elementId, hotspotId);
				hotspot.setNotes(null);
				hotspot.setTitle(null);
			} else {
				hotspot = this.elementService.selectElementHotspot(merged, elementId, hotspotId);
			}

			response.setResponse(hotspot);

		} catch (Throwable t) {
			ProjectElementHotspotAjaxController.logger.error(t.getMessage(), t);
			response.setCode(ResponseBase.CODE_ERROR);
			response.setMessage(t.getMessage());
		}

		return response;

	}

	@ResponseBody
	@ResponseStatus(HttpStatus.OK)
	@PutMapping(value = "{projectId}/{elementUuid}")
	public ResponseWrapper<ProjectElementHotspot> createElementHotspot(@PartitionKey String partitionKey,
			@PathVariable String projectId, @PathVariable String elementUuid,
			@RequestBody BaseProjectElementHotspot elementHotspot) {

		ProjectMerged merged = localProjectCache.getProject(partitionKey, projectId);

		ResponseWrapper<ProjectElementHotspot> response = new ResponseWrapper<>();
		response.setCode(ResponseBase.CODE_OK);

		BaseProjectElement.ProjectElementId elementId = new BaseProjectElement.ProjectElementId();
		elementId.setProjectId(projectId);
		elementId.setUuid(elementUuid);

		try {

			// The request body supplies the hotspot data, while the element it is attached to
			// comes from the path id built above.
			ProjectElementHotspot created = elementService.createElementHotspot(merged, elementId, elementHotspot);

			response.setResponse(created);

		} catch (Throwable error) {

			// An error for which ThrowableUtils.isInstanceOfCause finds a HotspotSpatialException
			// becomes an unlogged warning with the top-level message. Any other error is logged
			// and reported through resolveCauseMessage.
			if (ThrowableUtils.isInstanceOfCause(error, HotspotSpatialException.class)) {
				response.setMessageWarning(error.getMessage());
			} else {
				ProjectElementHotspotAjaxController.logger.error(error.getMessage(), error);
				response.setMessageError(ThrowableUtils.resolveCauseMessage(error));
			}

		}

		return response;

	}

	@ResponseBody
	@ResponseStatus(HttpStatus.OK)
	@PostMapping(value = "{projectId}/{elementUuid}")
	public ResponseWrapper<BaseProjectElementHotspot> locateElementHotspot(@PartitionKey String partitionKey,
			@PathVariable String projectId, @PathVariable String elementUuid,
			@RequestBody BaseProjectElementHotspot hotspot) {

		ProjectMerged merged = localProjectCache.getProject(partitionKey, projectId);

		// wrapOk starts the wrapper in the OK state with no payload, and only the catch block
		// below changes that.
		ResponseWrapper<BaseProjectElementHotspot> response = ResponseWrapper.wrapOk();

		try {

			// The projectId and elementUuid path variables are not used here. The service works
			// from the posted hotspot and the merged project only.
			BaseProjectElementHotspot rhs = elementService.locateElementHotspot(merged, hotspot);

			response.setResponse(rhs);

		} catch (Throwable error) {

			// Same split as in createElementHotspot: spatial failures are warnings, everything
			// else is logged as an error.
			if (ThrowableUtils.isInstanceOfCause(error, HotspotSpatialException.class)) {
				response.setMessageWarning(error.getMessage());
			} else {
				ProjectElementHotspotAjaxController.logger.error(error.getMessage(), error);
				response.setMessageError(ThrowableUtils.resolveCauseMessage(error));
			}

		}

		return response;

	}

	@ResponseBody
	@ResponseStatus(HttpStatus.OK)
	@PostMapping(value = "{projectId}/{elementUuid}/relocate")
	public ResponseWrapper<List<ProjectElementHotspot>> relocateElementHotspots(@PartitionKey String partitionKey,
			@PathVariable String projectId, @PathVariable String elementUuid,
			@RequestBody List<BaseProjectElementHotspot> baseElementHotspots) {

		ProjectMerged merged = localProjectCache.getProject(partitionKey, projectId);

		ResponseWrapper<List<ProjectElementHotspot>> response = ResponseWrapper.wrapOk();

		try {

			// Unlike the other handlers, this passes the merged project's partition key and
			// exclusion id, together with the path projectId, instead of the merged object.
			List<ProjectElementHotspot> elementHotspots = elementService.relocateElementHotspots(merged.getPartitionKey(), projectId, merged.getExclusionId(), elementUuid,
					baseElementHotspots);

			response.setResponse(elementHotspots);

		} catch (Throwable t) {
			ProjectElementHotspotAjaxController.logger.error(t.getMessage(), t);
			response.setCode(ResponseBase.CODE_ERROR);
			response.setMessage(t.getMessage());
		}

		return response;

	}

	@ResponseBody
	@ResponseStatus(HttpStatus.OK)
	@DeleteMapping(value = "{projectId}/{elementUuid}/{elementHotspotId}")
	public ResponseWrapper<BaseProjectElementHotspot> deleteElementHotspot(@PartitionKey String partitionKey,
			@PathVariable String projectId, @PathVariable String elementUuid, @PathVariable String elementHotspotId,
			@RequestParam String hotspotId) {

		ProjectMerged merged = localProjectCache.getProject(partitionKey, projectId);

		ResponseWrapper<BaseProjectElementHotspot> response = ResponseWrapper.wrapOk();

		// The delete call receives only a skeleton hotspot. It carries the composite id and the
		// hotspotId query parameter, with no other fields set.
		BaseProjectElementHotspot.ProjectElementHotspotId id = new BaseProjectElementHotspot.ProjectElementHotspotId();
		id.setProjectId(projectId);
		id.setElementUuid(elementUuid);
		id.setElementHotspotId(elementHotspotId);

		BaseProjectElementHotspot elementHotspot = new BaseProjectElementHotspot();
		elementHotspot.setId(id);
		elementHotspot.setHotspotId(hotspotId);

		try {

			BaseProjectElementHotspot rhs = elementService.deleteElementHotspot(merged, elementHotspot);

			response.setResponse(rhs);

		} catch (Throwable t) {
			ProjectElementHotspotAjaxController.logger.error(t.getMessage(), t);
			response.setCode(ResponseBase.CODE_ERROR);
			response.setMessage(t.getMessage());
		}

		return response;

	}

	@ResponseBody
	@ResponseStatus(HttpStatus.OK)
	@DeleteMapping(value = "{projectId}/{elementUuid}")
	public ResponseWrapper<List<BaseProjectElementHotspot>> deleteElementHotspotByHotspotIds(
			@PartitionKey String partitionKey, @PathVariable String projectId, @PathVariable String elementUuid,
			@RequestBody List<String> hotspotIds) {

		ProjectMerged merged = localProjectCache.getProject(partitionKey, projectId);

		ResponseWrapper<List<BaseProjectElementHotspot>> response = ResponseWrapper.wrapOk();

		try {

			// The hotspot ids come from the request body of the DELETE, and all of them are
			// removed under the element UUID from the path.
			List<BaseProjectElementHotspot> rhs = elementService.deleteElementHotspotByElementUuidAndHotspotIds(merged,
					elementUuid, hotspotIds);

			response.setResponse(rhs);

		} catch (Throwable t) {
			// As in the other list and delete handlers, the raw message is returned with
			// CODE_ERROR and no payload.
			ProjectElementHotspotAjaxController.logger.error(t.getMessage(), t);
			response.setCode(ResponseBase.CODE_ERROR);
			response.setMessage(t.getMessage());
		}

		return response;

	}

}
