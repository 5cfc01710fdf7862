/*
 * Serves project packages over HTTP. A GET streams one project as a downloadable ".proj" file, and
 * a POST imports an uploaded package, either into the project named in the path or without a
 * project id. Both handlers pass the partition key resolved from the request, and the project id,
 * to ProjectExchangeService, which produces or consumes the package bytes. Export failures become
 * file-shaped error responses from ResponseEntityError. Import outcomes always come back as a
 * ResponseWrapper whose code and message carry success, warning or error.
 */
package co.melnoria.plantview.local.web.controller.projects;

import co.melnoria.components.annotations.web.WebController;
import co.melnoria.components.rest.ResponseBase;
import co.melnoria.components.rest.ResponseWrapper;
import co.melnoria.components.web.util.ResponseEntityError;
import co.melnoria.plantview.local.components.ProjectMerged;
import co.melnoria.plantview.local.components.exceptions.ProjectImportException;
import co.melnoria.plantview.local.components.exchange.PackageExportResult;
import co.melnoria.plantview.local.components.exchange.ProjectPackageImportResult;
import co.melnoria.plantview.local.components.service.ProjectExchangeService;
import co.melnoria.plantview.local.components.service.ProjectService;
import co.melnoria.plantview.local.i18n.LocalMessages;
import co.melnoria.plantview.local.web.handler.PartitionKeyHandlerMethodArgumentResolver;

import java.util.Optional;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.http.HttpHeaders;
import org.springframework.http.MediaType;
import org.springframework.http.ResponseEntity;
import org.springframework.http.ResponseEntity.BodyBuilder;
import org.springframework.web.bind.annotation.GetMapping;
import org.springframework.web.bind.annotation.PathVariable;
import org.springframework.web.bind.annotation.PostMapping;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.ResponseBody;

@WebController
@RequestMapping("/projects/exchange")
public class ProjectExchangeController {

	protected static final Logger logger = LoggerFactory.getLogger(ProjectExchangeController.class);

	@Autowired
	private ProjectService projectService;
	@Autowired
	private ProjectExchangeService exchangeService;

	@Autowired
	private LocalMessages messages;

	@GetMapping("{projectId}")
	public ResponseEntity<?> exportProject(@PartitionKeyHandlerMethodArgumentResolver.PartitionKey String partitionKey, @PathVariable String projectId) {
		// Failures are checked in three stages: a thrown exception, then an error held in the
		// result, then a result flagged as ko with only a message. Each stage returns an error
		// file instead of the package.
		PackageExportResult exportResult = null;
		try {
			exportResult = exchangeService.exportProject(partitionKey, projectId);
		} catch (Throwable e) {
			logger.error("Export project file error: " + e.getMessage(), e);
			return ResponseEntityError.stackTraceToFile(e);
		}

		if (exportResult.getError() != null) {
			logger.error("Export project file result error: " + exportResult.getErrorMessage(), exportResult.getError());
			return ResponseEntityError.stackTraceToFile(exportResult.getError());
		}

		if (exportResult.isKo()) {
			logger.error("Export project file message: " + exportResult.getMessage());
			return ResponseEntityError.toFile(exportResult.getMessage());
		}

		final byte[] metadataBuffer = exportResult.getBuffer();
		// The download name is the cached merged project's local folder path plus ".proj", so a
		// folder path "plantA" gives "plantA.proj". This lookup runs only after the export has
		// passed all three checks.
		final ProjectMerged projectMerged = projectService.projectMergedFromCache(partitionKey, projectId);
		final String fileName = projectMerged.local().getFolderPath().concat(".proj");
		return ((BodyBuilder) ((BodyBuilder) ResponseEntity.ok()
				.contentLength(metadataBuffer.length)
				.header(HttpHeaders.CONTENT_DISPOSITION, "attachment;filename=" + fileName))
						.header(HttpHeaders.CONTENT_TYPE, MediaType.APPLICATION_OCTET_STREAM_VALUE)).body(metadataBuffer);
	}

	@ResponseBody
	@PostMapping({ "", "{projectId}" })
	public ResponseWrapper<ProjectImportPackageResultDTO> importProject(@PartitionKeyHandlerMethodArgumentResolver.PartitionKey String partitionKey,
			@PathVariable Optional<String> projectId,
			DataImportForm importForm) {
		// Starts as OK; every branch below overwrites the code, and then the message or the
		// response, before it is returned.
		ResponseWrapper<ProjectImportPackageResultDTO> response = ResponseWrapper.wrapOk();

		if (importForm.isDataFull()) {
			try {
				ProjectPackageImportResult importResult = null;
				// With a project id in the path, the upload goes to that project and the form's
				// replace flag is passed along; without one, neither the id nor the flag is
				// passed.
				if (projectId.isPresent()) {
					importResult = exchangeService.importProject(partitionKey, projectId.get(),
							importForm.getData().getOriginalFilename(),
							importForm.isReplaceData(),
							importForm.getData().getBytes());
				} else {
					importResult = exchangeService.importProject(partitionKey,
							importForm.getData().getOriginalFilename(),
							importForm.getData().getBytes());
				}
				response.setCode(importResult.getCode());
				response.setResponse(ProjectImportPackageResultDTO.from(importResult));
			} catch (Throwable t) {
				// A ProjectImportException is only reported back through the response message; any
				// other throwable is also logged with its stack trace.
				if (!(t instanceof ProjectImportException)) {
					logger.error("Import project from " + importForm.getData().getOriginalFilename() + ", error=" + t.getMessage(), t);
				}
				response.setCode(ResponseBase.CODE_ERROR);
				response.setMessage(t.getMessage());
			}
		} else {
			// An upload with no data gets a warning code and a localized message rather than an
			// error code.
			response.setCode(ResponseBase.CODE_WARNING);
			response.setMessage(messages.projectHotspotImportDataEmpty());
		}
		return response;
	}

}
