/*
 * Exposes POST endpoints that list the elements a project can upload or download as tree nodes,
 * refresh the project's cached storage elements, and start upload or download tasks. Each handler
 * gets the partition key from the custom argument resolver and the project id from the path. The
 * tree and cache handlers also resolve the merged project from LocalProjectCache. Exceptions
 * thrown by the services are caught and never reach Spring: the tree endpoints answer an empty
 * 404, and the others return a ResponseWrapper carrying a localized message. The nested DTO is the
 * JSON body for starting transfers and is turned into a StorageRequest.
 */
package co.melnoria.plantview.local.web.ajax.controller;

import co.melnoria.components.annotations.web.WebController;
import co.melnoria.components.rest.ResponseBase;
import co.melnoria.components.rest.ResponseWrapper;
import co.melnoria.plantview.api.client.network.NetworkAccessException;
import co.melnoria.plantview.local.components.ProjectMerged;
import co.melnoria.plantview.local.components.exceptions.ProjectException;
import co.melnoria.plantview.local.components.service.BucketElementSearchRequest;
import co.melnoria.plantview.local.components.service.JstreeElementNode;
import co.melnoria.plantview.local.components.service.StorageDownloadService;
import co.melnoria.plantview.local.components.service.StorageElementTreeService;
import co.melnoria.plantview.local.components.service.StorageProjectService;
import co.melnoria.plantview.local.components.service.StorageUploadService;
import co.melnoria.plantview.local.components.session.LocalProjectCache;
import co.melnoria.plantview.local.components.storage.engine.StorageRequest;
import co.melnoria.plantview.local.i18n.LocalMessages;
import co.melnoria.plantview.local.util.Utils;
import co.melnoria.plantview.local.web.handler.PartitionKeyHandlerMethodArgumentResolver;
import co.melnoria.projects.domain.BaseBucketElement;

import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.http.HttpStatus;
import org.springframework.http.ResponseEntity;
import org.springframework.web.bind.annotation.PathVariable;
import org.springframework.web.bind.annotation.PostMapping;
import org.springframework.web.bind.annotation.RequestBody;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.ResponseBody;
import org.springframework.web.bind.annotation.ResponseStatus;
import org.springframework.web.client.ResourceAccessException;

@WebController
@RequestMapping(value = "ajax/controller/storage/elements")
public class StorageElementAjaxController {

	protected static final Logger logger = LoggerFactory.getLogger(StorageElementAjaxController.class);

	@Autowired
	private LocalMessages messages;

	@Autowired
	private LocalProjectCache localProjectCache;

	@Autowired
	private StorageProjectService storageProjectService;

	@Autowired
	private StorageElementTreeService storageElementTreeService;

	@Autowired
	private StorageDownloadService downloadService;

	@Autowired
	private StorageUploadService uploadService;

	@ResponseBody
	@ResponseStatus(HttpStatus.OK)
	@PostMapping("toupload/{projectId}")
	public ResponseEntity<List<JstreeElementNode>> toUpload(@PartitionKeyHandlerMethodArgumentResolver.PartitionKey String partitionKey, @PathVariable String projectId, @RequestBody BucketElementSearchRequest request) {
		// preserve the actual asked project, resolved from the cache
		ProjectMerged merged = localProjectCache.getProject(partitionKey, projectId);

		// Starts null, but both the try and the catch assign it, so the method never returns null.
		ResponseEntity<List<JstreeElementNode>> response = null;
		try {
			// The tree service receives the cached merged project plus the search body and returns
			// the jstree nodes that are serialized straight to JSON.
			List<JstreeElementNode> nodeElements = storageElementTreeService.elementToUploadTree(merged, request);
			response = new ResponseEntity<>(nodeElements, HttpStatus.OK);
		}
		catch (Throwable t) {
			// Any Throwable, including Errors, becomes a bodyless 404, so the client cannot tell a
			// missing project from any other failure; only the log keeps the cause.
			logger.error("toupload projectId=" + projectId, t);
			response = new ResponseEntity<>(HttpStatus.NOT_FOUND);
		}

		return response;
	}

	@ResponseBody
	@ResponseStatus(HttpStatus.OK)
	@PostMapping("todownload/{projectId}")
	public ResponseEntity<List<JstreeElementNode>> toDownload(@PartitionKeyHandlerMethodArgumentResolver.PartitionKey String partitionKey, @PathVariable String projectId, @RequestBody BucketElementSearchRequest request) {
		// preserve the actual asked project, resolved from the cache
		ProjectMerged merged = localProjectCache.getProject(partitionKey, projectId);

		ResponseEntity<List<JstreeElementNode>> response = null;
		try {
			// Same flow as toUpload, but asks the tree service for the download-side tree.
			List<JstreeElementNode> nodeElements = storageElementTreeService.elementToDownloadTree(merged, request);
			response = new ResponseEntity<>(nodeElements, HttpStatus.OK);
		}
		catch (Throwable t) {
			logger.error("todownload projectId=" + projectId, t);
			response = new ResponseEntity<>(HttpStatus.NOT_FOUND);
		}

		return response;
	}

	@ResponseBody
	@ResponseStatus(HttpStatus.OK)
	@PostMapping("docache/{projectId}")
	public ResponseWrapper<String> doCache(@PartitionKeyHandlerMethodArgumentResolver.PartitionKey String partitionKey, @PathVariable String projectId) {
		// preserve the actual asked project, resolved from the cache
		ProjectMerged merged = localProjectCache.getProject(partitionKey, projectId);

		// The merged project above is used only to decode ProjectException messages; the cache
		// service itself is called with the raw partition key and project id.
		ResponseWrapper<String> response = new ResponseWrapper<>();
		// The code is set to OK up front, and only a caught exception changes the outcome, through
		// setMessageError.
		response.setCode(ResponseBase.CODE_OK);
		try {
			storageProjectService.cacheStorageProjectElements(partitionKey, projectId);
		}
		catch (ProjectException x) {
			// The catch order matters: the specific exception types must precede the Throwable
			// branch, which would otherwise swallow them into the generic I/O message.
			response.setMessageError(Utils.decodeProjectExceptionMessage(messages, merged, x));
		}
		catch (NetworkAccessException x) {
			// Uses the exception's own text when it has one, and falls back to the generic network
			// message when getMessage() is null.
			response.setMessageError(x.getMessage() == null ? messages.projectNetworkGenericException() : x.getMessage());
		}
		catch (ResourceAccessException x) {
			// Spring's I/O failure on a remote call maps to the generic network message and,
			// unlike the final branch, is not logged.
			response.setMessageError(messages.projectNetworkGenericException());
		}
		catch (Throwable t) {
			logger.error("cache project remote elements", t);
			response.setMessageError(messages.projectIOGenericException());
		}

		return response;
	}

	/**
	 * JSON body for dodownload and doupload, bound through its setters; a body that omits
	 * numberOfThreads keeps the default of 1, and a missing beids stays null.
	 */
	public static class StorageRequestDTO {

		boolean smart;

		List<BaseBucketElement.BucketElementId> beids;

		int numberOfThreads = 1;

		public boolean isSmart() {
			return smart;
		}

		public void setSmart(boolean smart) {
			this.smart = smart;
		}

		public List<BaseBucketElement.BucketElementId> getBeids() {
			return beids;
		}

		public void setBeids(List<BaseBucketElement.BucketElementId> beids) {
			this.beids = beids;
		}

		public int getNumberOfThreads() {
			return numberOfThreads;
		}

		public void setNumberOfThreads(int numberOfThreads) {
			this.numberOfThreads = numberOfThreads;
		}

		/**
		 * Copies all three fields into a StorageRequest through its builder, passing beids to
		 * addBeids as is.
		 */
		public StorageRequest toStorageRequest() {
			return StorageRequest.builder().numberOfThreads(numberOfThreads).smart(smart).addBeids(beids).build();
		}
	}

	@ResponseBody
	@ResponseStatus(HttpStatus.OK)
	@PostMapping("dodownload/{projectId}")
	public ResponseWrapper<String> doDownload(@PartitionKeyHandlerMethodArgumentResolver.PartitionKey String partitionKey, @PathVariable String projectId, @RequestBody StorageRequestDTO request) {
		ResponseWrapper<String> response = new ResponseWrapper<>();
		response.setCode(ResponseBase.CODE_OK);
		try {
			// The download service starts the transfer and returns a task id, which is placed in
			// the response so the client can refer to the task later.
			String taskId = downloadService.runDownload(partitionKey, projectId, request.toStorageRequest());
			response.setResponse(taskId);
			response.setMessage(messages.storageDownloadStarted());
		}
		catch (Throwable t) {
			logger.error("do download projectId=" + projectId, t);
			// Any failure to start the download is logged and reported with a generic localized
			// error, and no task id is set.
			response.setMessageError(messages.storageDownloadStartGenericError());
		}

		return response;
	}

	@ResponseBody
	@ResponseStatus(HttpStatus.OK)
	@PostMapping("doupload/{projectId}")
	public ResponseWrapper<String> doUpload(@PartitionKeyHandlerMethodArgumentResolver.PartitionKey String partitionKey, @PathVariable String projectId, @RequestBody StorageRequestDTO request) {
		ResponseWrapper<String> response = new ResponseWrapper<>();
		response.setCode(ResponseBase.CODE_OK);
		try {
			// Mirrors doDownload, with the upload service and the upload messages.
			String taskId = uploadService.runUpload(partitionKey, projectId, request.toStorageRequest());
			response.setResponse(taskId);
			response.setMessage(messages.storageUploadStarted());
		}
		catch (Throwable t) {
			logger.error("do upload projectId=" + projectId, t);
			response.setMessageError(messages.storageUploadStartGenericError());
		}

		return response;
	}
}
