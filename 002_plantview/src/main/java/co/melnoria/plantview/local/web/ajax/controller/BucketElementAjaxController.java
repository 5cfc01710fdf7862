/*
 * Serves the AJAX endpoints that read, list, group, delete and act on the bucket elements of one
 * project. Most handlers first resolve the project with localProjectCache.getProject from the
 * partition key and a project id. They then delegate to the element, cleaner, action or analyzer
 * services and return either a ResponseWrapper carrying a code and message or a plain
 * ResponseEntity. Several handlers catch any Throwable, log it and report it in the response
 * instead of letting it propagate. The two analyzer helpers add per-element actions from an
 * analysis, and only when the server is not in online mode.
 */
package co.melnoria.plantview.local.web.ajax.controller;

import co.melnoria.components.annotations.web.WebController;
import co.melnoria.components.rest.ResponseBase;
import co.melnoria.components.rest.ResponseWrapper;
import co.melnoria.plantview.local.components.ProjectMerged;
import co.melnoria.plantview.local.components.analyzer.domain.AnalyzerTaskElement;
import co.melnoria.plantview.local.components.analyzer.domain.AnalyzerTaskElement.Action;
import co.melnoria.plantview.local.components.analyzer.engine.AnalyzerContext;
import co.melnoria.plantview.local.components.analyzer.engine.AnalyzerContextFactory;
import co.melnoria.plantview.local.components.analyzer.service.AnalyzerTaskElementService;
import co.melnoria.plantview.local.components.cleaner.services.CleanerProjectService;
import co.melnoria.plantview.local.components.service.JstreeElementNode;
import co.melnoria.plantview.local.components.service.ProjectActionService;
import co.melnoria.plantview.local.components.service.ProjectActionService.ProjectClientAction;
import co.melnoria.plantview.local.components.service.ProjectElementService;
import co.melnoria.plantview.local.components.service.ServerModeInfoService;
import co.melnoria.plantview.local.components.session.LocalProjectCache;
import co.melnoria.plantview.local.web.handler.PartitionKeyHandlerMethodArgumentResolver.PartitionKey;
import co.melnoria.projects.domain.BaseBucketElement;
import co.melnoria.projects.domain.BaseBucketElement.BucketElementId;
import co.melnoria.projects.domain.Bucket;
import co.melnoria.projects.domain.BucketElement;
import co.melnoria.projects.domain.MimeGroup;
import co.melnoria.projects.domain.MimeGroupBucket;
import co.melnoria.projects.domain.MimeType;
import co.melnoria.tasks.TaskResult;

import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.stream.Collectors;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.http.HttpStatus;
import org.springframework.http.ResponseEntity;
import org.springframework.transaction.annotation.Transactional;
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
@RequestMapping(value = "ajax/controller/bucket/elements")
public class BucketElementAjaxController {

	protected static final Logger logger = LoggerFactory.getLogger(BucketElementAjaxController.class);

	@Autowired
	private LocalProjectCache localProjectCache;

	@Autowired
	private ProjectElementService elementService;

	@Autowired
	private CleanerProjectService cleanerProjectService;

	@Autowired
	private ProjectActionService actionService;

	@Autowired
	private AnalyzerContextFactory analyzerContextFactory;

	@Autowired
	private AnalyzerTaskElementService analyzerElementService;

	@Autowired
	private ServerModeInfoService modeInfoService;

	/**
	 * Fetches one element identified by project, bucket hash and element hash. The ".+" patterns
	 * let the two hash path segments contain any characters, dots included.
	 */
	@GetMapping("{projectId}/{bucketHash:.+}/{hash:.+}")
	@ResponseBody
	public ResponseWrapper<BucketElement> configure(@PartitionKey String partitionKey, @PathVariable String projectId,
			@PathVariable String bucketHash, @PathVariable String hash) {
		ProjectMerged merged = localProjectCache.getProject(partitionKey, projectId);

		ResponseWrapper<BucketElement> response = ResponseWrapper.wrapOk();

		try {
			BucketElement bucketElement = elementService.selectBucketElement(merged,
					BucketElementId.with(projectId, bucketHash, hash));
			// A missing element is not treated as an error: the response gets code 4 and no
			// payload, while a thrown failure is reported through setMessageError.
			if (bucketElement == null) {
				response.setCode(4);
			} else {
				response.setResponse(bucketElement);
			}
		} catch (Throwable t) {
			logger.error(t.getMessage(), t);
			response.setMessageError(t.getMessage());
		}

		return response;
	}

	@GetMapping("bucketList/{projectId}")
	@ResponseBody
	public ResponseEntity<List<Bucket>> bucketList(@PartitionKey String partitionKey,
			@PathVariable String projectId, @RequestParam Optional<Boolean> onlyUsed) {
		ProjectMerged merged = localProjectCache.getProject(partitionKey, projectId);
		List<Bucket> bucketList;
		// An absent onlyUsed counts as false, so by default listBucketAvailable is used; only an
		// explicit true switches to listBucketProject.
		if(onlyUsed.orElse(false)) {
			bucketList =  elementService.listBucketProject(merged);
		} else {
			bucketList = elementService.listBucketAvailable(merged);

		}
		return ResponseEntity.ok(bucketList);
	}

	@GetMapping("mimegroupBucketMap/{projectId}")
	@ResponseBody
	public ResponseEntity<List<JstreeElementNode>> mimeGroupBucketMap(@PartitionKey String partitionKey,
			@PathVariable String projectId) {
		// Unlike its siblings, this handler passes the raw partition key and project id to the
		// service without resolving the project from the cache first.
		return ResponseEntity.ok(elementService.mimeGroupBucketMapList(partitionKey, projectId));
	}

	@GetMapping("mimegroupBucketList/{projectId}")
	@ResponseBody
	public ResponseEntity<List<MimeGroupBucket>> mimeGroupBucketList(@PartitionKey String partitionKey, @PathVariable String projectId,
			@RequestParam Optional<String> analysisId) {
		ProjectMerged merged = localProjectCache.getProject(partitionKey, projectId);
		// The partition key and exclusion id come from the cached project rather than from the
		// request, and a missing analysisId reaches the service as null.
		return ResponseEntity.ok(elementService.mimeGroupBucketList(merged.getPartitionKey(), projectId, merged.getExclusionId(), analysisId.orElse(null)));
	}

	@GetMapping("mimegroupProject/{projectId}")
	@ResponseBody
	public ResponseEntity<List<MimeGroup>> mimegroupProject(@PartitionKey String partitionKey, @PathVariable String projectId) {
		ProjectMerged merged = localProjectCache.getProject(partitionKey, projectId);
		return ResponseEntity.ok(elementService.listMimeGroupProject(merged));
	}

	@GetMapping("mimegroupElement/{projectId}")
	@ResponseBody
	public ResponseEntity<List<MimeGroup>> mimegroupElement(@PartitionKey String partitionKey, @PathVariable String projectId) {
		ProjectMerged merged = localProjectCache.getProject(partitionKey, projectId);
		return ResponseEntity.ok(elementService.listMimeGroupElement(merged));
	}

	@GetMapping("mimetypeProject/{projectId}")
	@ResponseBody
	public ResponseEntity<List<MimeType>> mimetypeProject(@PartitionKey String partitionKey, @PathVariable String projectId) {
		ProjectMerged merged = localProjectCache.getProject(partitionKey, projectId);
		return ResponseEntity.ok(elementService.listMimeTypeProject(merged));
	}

	@GetMapping("ondisk/{projectId}")
	@ResponseBody
	public ResponseWrapper<List<BucketElement>> listBucketElementOnDisk(@PartitionKey String partitionKey, @PathVariable String projectId) {
		ResponseWrapper<List<BucketElement>> response = new ResponseWrapper<>(ResponseBase.ok());
		ProjectMerged merged = localProjectCache.getProject(partitionKey, projectId);
		TaskResult taskResult = TaskResult.ok();
		// Builds a fast analyzer context over the project's local path with an empty snapshot. The
		// import then compares the disk against nothing, and the response is whatever the context
		// lists as elements to add.
		AnalyzerContext context = analyzerContextFactory.fastWithEmtpySnapshot(merged.local(), merged.localPath(), partitionKey);
		// elapsed first holds the start time and is turned into a duration in the finally block.
		long elapsed = System.currentTimeMillis();
		try {
			context.importProjectPath();
		} catch (Throwable t) {
			// An import failure is captured as a non-zero TaskResult rather than rethrown, so the
			// finally block can still build the response.
			taskResult = TaskResult.ko(t);
		} finally {
			// The finally block both logs the timing and fills the response: code 0 returns the
			// elements to add, and any other code returns the task's error message.
			elapsed = System.currentTimeMillis() - elapsed;
			logger.info("List BE on disk fast analysis " + elapsed + "ms" + (taskResult.getCode() == 0 ? "" : " with errors")
				+ ", projectId=" + projectId
				+ ", error=" + taskResult.getMessage());
			if (taskResult.getCode() == 0) {
				response.setResponse(context.getBucketElementsToAdd());
			} else {
				response.setMessageError(taskResult.getMessage());
			}
		}

		return response;
	}

	@ResponseBody
	@ResponseStatus(HttpStatus.OK)
	@PostMapping("map-grouped/{projectId}")
	@Transactional(readOnly = true)
	public Map<String, Object> bucketElementFilteredAndGrouped(
			@PartitionKey String partitionKey,
		@PathVariable String projectId,
		@RequestBody ElementFilterForm filters,
		@RequestParam Optional<String> analysisId,
		@RequestParam Optional<String> counter) {

		ProjectMerged merged = localProjectCache.getProject(partitionKey, projectId);

		Map<String, Object> result = new HashMap<>();

		// A counter value of "p", in any letter case, counts elements per project; any other
		// value, or none, counts them per tree. The chosen map is passed to the grouping call and
		// is also returned to the client.
		Map<BucketElementId, Integer> countersMap = ((Boolean) counter.map(c -> c.equalsIgnoreCase("p")).orElse(false))  ? elementService.countBucketElementInProjectMap(merged.getPartitionKey(), projectId, merged.getExclusionId())
			: elementService.countBucketElementInTreeMap(merged.getPartitionKey(), projectId, merged.getExclusionId());

		// All filter fields from the posted form, the project's altitude and the optional analysis
		// id feed one grouping call that returns the tree nodes stored under "mimes".
		List<JstreeElementNode> mimeGroups = elementService.listBucketElementFilteredAndGrouped(merged, merged.getAltitude(),
			filters.getTags(), filters.isTagsAndOp(), filters.getExclusionTarget(), filters.getExclusionView(),
			filters.getExclusions(), filters.isExclusionsAndOp(), filters.getBuckets(), filters.getName(), filters.getDateFrom(), filters.getDateTo(),
			filters.getAltitudeFrom(), filters.getAltitudeTo(), filters.getUsed(),
			filters.getWithNoDate(), filters.getWithNoAltitude(), analysisId.orElse(null), filters.isStorageShowAll(), countersMap);

		result.put("mimes", mimeGroups);

		// Adds an "actions" map keyed the same way as the counters below, so the page can join the
		// two maps on a single key.
		addAnalyzerTaskElementMapForJavascript(result, analysisId);

		// Re-keys each counter as "bucketHash:hash" for JavaScript. For example, bucket hash b1
		// and hash h9 give "b1:h9". Collectors.toMap throws if two ids produce the same string
		// key.
		result.put("counters", countersMap.keySet().stream().collect(Collectors.toMap(id -> String.join(":",id.getBucketHash(),id.getHash()), id -> countersMap.get(id))));

		return result;
	}

	@ResponseBody
	@ResponseStatus(HttpStatus.OK)
	@DeleteMapping("{projectId}")
	public ResponseWrapper<BucketElement> deleteBucketElement(@PartitionKey String partitionKey, @PathVariable String projectId, @RequestBody BucketElementId bucketElementId) {
		ResponseWrapper<BucketElement> response = ResponseWrapper.wrapOk();
		try {
			// The project is looked up by the project id inside the request body, not by the path
			// variable.
			ProjectMerged project = localProjectCache.getProject(partitionKey, bucketElementId.getProjectId());
			BucketElement element = elementService.selectBucketElement(project, bucketElementId);
			boolean wasLastElement = false;
			if (element != null) {
				// The cleaner returns whether the deleted element was the last one. Deletion is
				// skipped entirely when the lookup found nothing.
				wasLastElement = cleanerProjectService.deleteBucketElement(partitionKey, project.local(), element, project.localPath(), false);
			}
			// Code 4 marks that the last element was removed. A missing element still yields code
			// 0, with a null element in the response.
			response.setCode(wasLastElement ? 4 : 0);
			response.setResponse(element);
		} catch (Throwable t) {
			logger.error("bucket element " + bucketElementId + " delete error", t);
			response.setCode(ResponseBase.CODE_ERROR);
			response.setMessage(t.getMessage());
		}
		return response;
	}

	@ResponseBody
	@ResponseStatus(HttpStatus.OK)
	@PostMapping("action")
	public ResponseWrapper<ProjectClientAction> elementAction(@PartitionKey String partitionKey, @RequestBody BucketElementId bei,
															  @RequestParam(required = false, defaultValue = "false") boolean forceActionOpen,
															  @RequestParam(required = false, defaultValue = "false") boolean fromTree,
															  @RequestParam(required = false, defaultValue = "false") boolean navigate) {

		ProjectMerged merged = localProjectCache.getProject(partitionKey, bei.getProjectId());
		ResponseWrapper<ProjectClientAction> response = ResponseWrapper.wrapOk();
		ProjectClientAction clientAction = null;

		try {

			// fromTree selects executeFromTree, the only path that uses navigate; otherwise
			// navigate is ignored and only forceActionOpen is passed on.
			if(fromTree) clientAction = actionService.executeFromTree(merged, bei, navigate, forceActionOpen);
			else clientAction = actionService.execute(merged, bei, forceActionOpen);
			response.setResponse(clientAction);
		} catch (Throwable t) {
			logger.error(t.getMessage(), t);
			response.setCode(ResponseBase.CODE_ERROR);
			response.setMessage(t.getMessage());
		}

		return response;
	}

	@ResponseBody
	@ResponseStatus(HttpStatus.OK)
	@PostMapping("hotlink/action/{projectId}")
	public ResponseWrapper<ProjectClientAction> hotlinkAction(@PartitionKey String partitionKey, @PathVariable String projectId,
															  @RequestParam String relative, @RequestBody BucketElementId beid) {

		ProjectMerged merged = localProjectCache.getProject(partitionKey, projectId);
		ResponseWrapper<ProjectClientAction> response = ResponseWrapper.wrapOk();
		try {
			// Resolves the relative path against the given element and returns the client action
			// the service builds for it.
			ProjectClientAction clientAction = actionService.openRelativeToElement(merged, beid, relative);
			response.setResponse(clientAction);
		} catch (Throwable t) {
			logger.error(t.getMessage(), t);
			response.setMessageError(t.getMessage());
		}

		return response;
	}

	@ResponseBody
	@ResponseStatus(HttpStatus.OK)
	@GetMapping("tree/{projectId}")
	public ResponseEntity<List<JstreeElementNode>> treeBucketElements(@PartitionKey String partitionKey, @PathVariable String projectId) {
		ProjectMerged merged = localProjectCache.getProject(partitionKey, projectId);

		ResponseEntity<List<JstreeElementNode>> response = null;
		try {
			List<JstreeElementNode> bucketElements = elementService.listJstreeGroupedBucketElements(merged);
			response = new ResponseEntity<>(bucketElements, HttpStatus.OK);
		} catch (Throwable t) {
			logger.error(t.getMessage(), t);
			// Any failure in building the tree becomes a 404 with no body instead of an error
			// payload.
			response = new ResponseEntity<>(HttpStatus.NOT_FOUND);
		}

		return response;
	}

	/**
	 * Stores under "actionsMap" each updated analyzer task element's action, keyed by a
	 * BucketElementId rebuilt from its project, bucket and element hashes. The map is empty in
	 * online mode or when no analysisId is given.
	 */
	protected void addAnalyzerTaskElementMap(Map<String, Object> model, Optional<String> analysisId) {
		Map<BucketElementId, Action> actionsMap = Collections.emptyMap();
		if(modeInfoService.notOnlineMode()) {
			if (analysisId.isPresent())
				actionsMap = analyzerElementService
					.listTaskElementUpdated(analysisId.get()).stream()
					.collect(Collectors.toMap(
						ate -> BaseBucketElement.BucketElementId.with(
							ate.getId().getProjectId(), ate.getId().getBucketHash(),
							ate.getId().getBucketElementHash()),
						AnalyzerTaskElement::getAction));
		}
		model.put("actionsMap", actionsMap);
	}

	/**
	 * Same lookup as addAnalyzerTaskElementMap, but keyed by "bucketHash:elementHash" strings and
	 * stored under "actions" so JavaScript can read the keys. Duplicate keys make Collectors.toMap
	 * throw.
	 */
	protected void addAnalyzerTaskElementMapForJavascript(Map<String, Object> model, Optional<String> analysisId) {
		Map<String, Action> actionsMap = Collections.emptyMap();
		if(modeInfoService.notOnlineMode()) {
			if (analysisId.isPresent())
				actionsMap = analyzerElementService
					.listTaskElementUpdated(analysisId.get()).stream()
					.collect(Collectors.toMap(
						ate -> String.join(":", ate.getId().getBucketHash(), ate.getId().getBucketElementHash()),
						AnalyzerTaskElement::getAction));
		}
		model.put("actions", actionsMap);
	}
}
