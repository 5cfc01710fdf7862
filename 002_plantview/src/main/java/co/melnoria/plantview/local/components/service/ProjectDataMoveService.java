/*
 * Moves project metadata between the local store and the remote project endpoint. Uploads export
 * the local project and send the buffer; downloads fetch a buffer and import it, optionally
 * backing up and re-merging local metadata for INSERT_UPDATE, then set up the project path and
 * folder and publish a ProjectSyncEvent. Online-edit activation copies a project from a bot
 * account's partition into a user's partition, and deactivation deletes the user's copy and
 * returns the bot's. upload and the download overloads check NetworkStatusContextHolder first,
 * while onlineDownload, onlineDownloadAndSyncAuxData and autoAssignDownload call doDownload
 * directly. Failed responses are mapped to ProjectException subclasses by ApiCodeSeries code
 * checks.
 */
package co.melnoria.plantview.local.components.service;

import co.melnoria.components.rest.ResponeStatus;
import co.melnoria.components.rest.ResponseWrapper;
import co.melnoria.plantview.api.client.ApiCodeDecoder;
import co.melnoria.plantview.api.client.ApiCodeSeries;
import co.melnoria.plantview.api.client.network.NetworkStatus;
import co.melnoria.plantview.api.client.network.NetworkStatusContextHolder;
import co.melnoria.plantview.api.client.projects.ProjectEndPointClient;
import co.melnoria.plantview.local.components.ProjectMerged;
import co.melnoria.plantview.local.components.ProjectOwnedLocal;
import co.melnoria.plantview.local.components.events.ProjectSyncEvent;
import co.melnoria.plantview.local.components.exceptions.ProjectException;
import co.melnoria.plantview.local.components.exceptions.ProjectExportException;
import co.melnoria.plantview.local.components.exceptions.ProjectIOGenericException;
import co.melnoria.plantview.local.components.exceptions.ProjectImportException;
import co.melnoria.plantview.local.components.exceptions.ProjectStateChangedException;
import co.melnoria.plantview.local.components.io.service.IOService;
import co.melnoria.plantview.local.i18n.LocalMessages;
import co.melnoria.plantview.local.security.UserPrincipal;
import co.melnoria.plantview.local.util.Utils;
import co.melnoria.projects.data.movement.DataExportResult;
import co.melnoria.projects.data.movement.DataImportContext;
import co.melnoria.projects.data.movement.DataImportResult;
import co.melnoria.projects.data.movement.DataType;
import co.melnoria.projects.data.movement.ImportFilter;
import co.melnoria.projects.data.movement.ImportType;
import co.melnoria.projects.data.movement.services.DataExportService;
import co.melnoria.projects.data.movement.services.DataImportService;
import co.melnoria.projects.data.movement.services.DataMoveContextFactory;
import co.melnoria.projects.data.movement.services.DumpProjectImportFilter;
import co.melnoria.projects.data.movement.services.PublishProjectImportFilter;
import co.melnoria.projects.data.movement.services.TriggerImportHandler;
import co.melnoria.projects.domain.Project;
import co.melnoria.projects.domain.ProjectOwned;

import java.util.Date;
import java.util.List;
import java.util.Objects;
import java.util.Optional;
import java.util.stream.Stream;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.context.ApplicationEventPublisher;
import org.springframework.stereotype.Service;
import org.springframework.transaction.annotation.Transactional;
import org.springframework.util.Assert;

@Service
@Transactional
public class ProjectDataMoveService {
	private static final Logger logger = LoggerFactory.getLogger(ProjectDataMoveService.class);

	@Autowired
	private ApplicationEventPublisher publisher;
	@Autowired
	private LocalMessages messages;
	@Autowired
	private ProjectService projectService;
	@Autowired
	private ProjectImportService importService;
	@Autowired
	private DataExportService dataExportService;
	@Autowired
	private DataImportService dataImportService;
	@Autowired
	private DataMoveContextFactory dataMoveContextFactory;
	@Autowired
	private ProjectPathService projectPathService;
	@Autowired
	private ApiCodeDecoder apiCodeDecoder;
	@Autowired
	private IOService ioService;
	@Autowired
	private LocalStorageElementImportHandler storageElementImportHandler;
	@Autowired
	private TriggerImportHandler triggerImportHandler;
	@Autowired
	private ProjectEndPointClient projectEndPoint;

	/**
	 * Uploads only when online; otherwise the network status is handed to
	 * Utils.handleNetworkAccessException and no export happens.
	 */
	public void upload(ProjectMerged merged, String partitionKey, ImportType importType, String checkinMessage) {
		NetworkStatus networkStatus = NetworkStatusContextHolder.getNetworkStatus();
		if (networkStatus.isOnline()) {
			doUpload(merged, partitionKey, importType, checkinMessage);
		} else {
			Utils.handleNetworkAccessException(networkStatus);
		}
	}

	/**
	 * Skips the network check and always replaces local data.
	 */
	public void onlineDownload(String partitionKey, String projectOwnedId, String projectPath) {
		doDownload(partitionKey, projectOwnedId, projectPath, null, ImportType.REPLACE, false);
	}

	/**
	 * Passes no project path, so path setup is skipped, and asks for aux-data sync, which runs
	 * because REPLACE takes the non-merge branch in doDownload.
	 */
	public void onlineDownloadAndSyncAuxData(String partitionKey, String projectOwnedId) {
		doDownload(partitionKey, projectOwnedId, null, null, ImportType.REPLACE, true);
	}

	public void autoAssignDownload(String partitionKey, String projectOwnedId, String projectPath) {
		doDownload(partitionKey, projectOwnedId, projectPath, null, ImportType.REPLACE, false);
	}

	public void download(String partitionKey, String projectOwnedId, String projectPath, ImportType importType) {
		download(partitionKey, projectOwnedId, projectPath, null, importType, false);
	}

	public void download(String partitionKey, String projectOwnedId, String projectPath, String originId,
			ImportType importType) {
		download(partitionKey, projectOwnedId, projectPath, originId, importType, false);
	}

	private void download(String partitionKey, String projectOwnedId, String projectPath, String originId,
			ImportType importType, boolean onlineSyncAuxData) {
		NetworkStatus networkStatus = NetworkStatusContextHolder.getNetworkStatus();
		if (networkStatus.isOnline()) {
			doDownload(partitionKey, projectOwnedId, projectPath, originId, importType, onlineSyncAuxData);
		} else {
			Utils.handleNetworkAccessException(networkStatus);
		}
	}

	/**
	 * Every branch after a successful response either throws or finishes with the sync event, so
	 * listeners never see a partial download.
	 */
	private void doDownload(String partitionKey, String projectOwnedId, String projectPath, String originId,
			ImportType importType, boolean onlineSyncAuxData) {
		ResponseWrapper<byte[]> downloadResponse = projectEndPoint.download(partitionKey, projectOwnedId);

		String current = "Download projectId=" + projectOwnedId + ", importType=" + importType + ", projectPath="
				+ projectPath;

		if (ResponeStatus.isOK(downloadResponse)) {

			boolean mergeLocalData = ImportType.INSERT_UPDATE.equals(importType);
			DataExportResult exportResult = null;

			// back up local metadata, replace with the published version, then merge the backup back in
			if (mergeLocalData) {
				exportResult = doExport(projectOwnedId, partitionKey);
				if (exportResult.isKo()) {
					logger.error(current.concat(", phase=backup local metadata to merge"), exportResult.getError());
					throw new ProjectImportException("Backup local metadata to merge error: "
							.concat(exportResult.getErrorMessage()), exportResult.getError());
				}
				// Switching to REPLACE makes the first import overwrite local data; the backup
				// taken above is then imported with INSERT_UPDATE to merge it back.
				importType = ImportType.REPLACE;
			}

			// This filter sees the first import; the project it captures, when there is one, seeds
			// the PublishProjectImportFilter used for the merge import.
			DumpProjectImportFilter dumpProjectFilter = DumpProjectImportFilter.newFilter();

			DataImportResult importResult = doImport(partitionKey, projectOwnedId,
					downloadResponse.getResponse(), importType, dumpProjectFilter);

			// A failed first import stops before the path, folder or event steps run.
			if (importResult.isKo()) {
				throw new ProjectImportException(importResult.getError());
			}

			// exportResult is set only when INSERT_UPDATE was requested, so merging local data and
			// aux-data sync never both happen in one download.
			if (Objects.nonNull(exportResult)) {
				Optional<Project> projectDump = dumpProjectFilter.getProject();
				importResult = doImport(partitionKey, projectOwnedId, exportResult.getBuffer(), ImportType.INSERT_UPDATE,
						(ImportFilter) projectDump.map(p -> PublishProjectImportFilter.newFilter(p)).orElse(null));
				if (importResult.isKo()) {
					logger.error(current.concat(", phase=merge local metadata with published version"),
							importResult.getError());
					throw new ProjectImportException("Merge local metadata with published version error: "
							.concat(importResult.getErrorMessage()), importResult.getError());
				}
			} else if (onlineSyncAuxData) {
				onlineSyncProjectAuxData(partitionKey, projectOwnedId);
			}

			// The path must be set before the folder step below, which reads it back through
			// selectProjectPath.
			if (projectPath != null) {
				projectPathService.setupProjectPath(partitionKey, projectOwnedId, projectPath);
			}

			importService.deleteProjectImport(partitionKey, projectOwnedId);

			// With no originId a project folder is created for the downloaded project; with one,
			// the origin project's folder is reused for it.
			if (originId == null)
				ioService.createProjectFolder(
						projectPathService.selectProjectPath(partitionKey, projectOwnedId).getPath(),
						projectService.selectLocalProject(partitionKey, projectOwnedId), true);
			else
				ioService.reuseProjectFolder(
						projectPathService.selectProjectPath(partitionKey, projectOwnedId).getPath(),
						projectService.selectLocalProject(partitionKey, projectOwnedId),
						projectService.selectLocalProject(partitionKey, originId));

			// Published last, after the import, path and folder steps have all succeeded.
			publisher.publishEvent(new ProjectSyncEvent(this, partitionKey, projectOwnedId));

		} else {
			// State-changed codes throw with the server message; credential errors log and throw
			// the decoded message, falling back to the generic one; any other code logs status,
			// code and message and throws the generic message.
			if (ApiCodeSeries.isProjectStateChangedError(downloadResponse.getCode())) {
				throw new ProjectStateChangedException(downloadResponse.getMessage());
			} else if (ApiCodeSeries.isCredentialsError(downloadResponse.getCode())) {
				logger.error(current);
				logger.error(downloadResponse.getCode() + ": " + downloadResponse.getMessage());
				String message = apiCodeDecoder.decodeMessage(downloadResponse);
				throw new ProjectIOGenericException(message == null ? messages.projectIOGenericException() : message);
			} else {
				logger.error(current);
				logger.error("status=" + downloadResponse.getStatus() + ", code=" + downloadResponse.getCode()
						+ ", message=" + downloadResponse.getMessage());
				throw new ProjectIOGenericException(messages.projectIOGenericException());
			}
		}

	}

	/**
	 * Reads the project from the bot partition and requires it to be writer-assigned to accountId.
	 * It exports from the bot partition, imports with REPLACE into the user's partition, points
	 * the user's path at the bot copy's folder and synchronizes other tables, then returns a fresh
	 * read from the user's partition.
	 */
	public ProjectOwned onlineEditActivate(String botAccountId, String accountId, String projectOwnedId) {

		ProjectOwned project = projectService.selectLocalProjectOwned(botAccountId, projectOwnedId);

		if (project == null) {
			throw new ProjectException(messages.projectLocalNotFound());
		}

		String current = "Activate online edit projectId="
				.concat(projectOwnedId)
				.concat(", name='")
				.concat(project.getName())
				.concat("'");

		if (project.writerAdapter().notAssignedTo(accountId)) {
			throw new ProjectException(messages.projectEditLocked(project.getName()));
		}

		DataExportResult exportResult = dataExportService.exportProject(projectOwnedId,
				dataMoveContextFactory.exportProjectContext(botAccountId));
		if (exportResult.isKo()) {
			logger.error(current.concat(", phase=export cloud agent metadata"), exportResult.getError());
			throw new ProjectExportException(
					"Export cloud agent metadata error: ".concat(exportResult.getErrorMessage()),
					exportResult.getError());
		}

		// No filters are passed, so the varargs array is empty and doImport adds only the storage
		// element handler.
		DataImportResult importResult = doImport(accountId, projectOwnedId, exportResult.getBuffer(),
				ImportType.REPLACE);
		if (importResult.isKo()) {
			logger.error(current.concat(", phase=import cloud agent metadata"), importResult.getError());
			throw new ProjectImportException(
					"Import cloud agent metadata error: ".concat(importResult.getErrorMessage()),
					importResult.getError());
		}

		// The cast requires the bot partition's lookup to return a ProjectOwnedLocal, otherwise
		// ClassCastException is thrown; both partitions end up using the same folder.
		projectPathService.setupProjectPath(accountId, projectOwnedId,
				ProjectOwnedLocal.class.cast(project).getProjectPath().getFolder());

		projectService.synchronizeLocalProjectOtherTables(accountId, project);

		return projectService.selectLocalProjectOwned(accountId, projectOwnedId);
	}

	public ProjectOwned onlineEditDeactivate(String botAccountId, String accountId, String projectOwnedId) {

		ProjectOwned project = projectService.selectLocalProjectOwned(accountId, projectOwnedId);

		if (project == null) {
			throw new ProjectException(messages.projectLocalNotFound());
		}

		// The user's copy is deleted before the bot copy is checked, so the ": 2" message marks a
		// failure after the deletion.
		projectService.deleteProject(accountId, projectOwnedId);

		ProjectOwned botLocalProject = projectService.selectLocalProjectOwned(botAccountId, projectOwnedId);

		if (botLocalProject == null) {
			throw new ProjectException(messages.projectLocalNotFound() + ": 2");
		}

		return botLocalProject;
	}

	/**
	 * For each aux partition key that lacks this project in projects_filters, merges filter and
	 * preset data from the given account; doDownload passes its partitionKey as botAccountId.
	 */
	private void onlineSyncProjectAuxData(String botAccountId, String projectOwnedId) {
		List<String> pkeys = projectService.listAuxPartitionKeyByMissingProject("projects_filters", projectOwnedId);
		for (String pkey : pkeys) {
			projectService.mergeAuxProjectFilterAndPresetData(botAccountId, pkey, projectOwnedId);
		}
	}

	/**
	 * Exports the local project and sends the buffer with the import type and message. On success
	 * it marks the project published with the server's returned date unless this is INSERT_UPDATE
	 * on a project that can synchronize, then, for a principal without a cross-server connector,
	 * resets state and empties tables for the data types of an import context built with the
	 * matching replace flag.
	 */
	private void doUpload(ProjectMerged merged, String partitionKey, ImportType importType, String checkinMessage) {

		String projectOwnedId = merged.getId();
		String current = "Upload projectId=" + projectOwnedId + ", accountId=" + partitionKey;

		DataExportResult exportResult = doExport(projectOwnedId, partitionKey);

		if (exportResult.isKo()) {
			logger.error(current, exportResult.getError());
			throw new ProjectIOGenericException(messages.projectIOGenericException(), exportResult.getError());
		}

		ResponseWrapper<Date> uploadResponse = projectEndPoint.upload(partitionKey, projectOwnedId,
				exportResult.getBuffer(), importType, checkinMessage);

		if (ResponeStatus.isOK(uploadResponse)) {

			// For example REPLACE always publishes locally, while INSERT_UPDATE with
			// canSynchronize true skips it.
			if (!ImportType.INSERT_UPDATE.equals(importType) || !merged.canSynchronize()) {
				projectService.publishLocalProject(partitionKey, projectOwnedId, uploadResponse.getResponse(),
						checkinMessage);
			}

			UserPrincipal principal = UserPrincipal.resolveFromSecurityContext();
			if (principal.noCrossServerConnector()) {
				List<DataType> dataTypes = dataMoveContextFactory
						.importProjectContext(partitionKey, projectOwnedId, ImportType.REPLACE.equals(importType))
						.getDataTypes();

				triggerImportHandler.triggerResetState(partitionKey, projectOwnedId, dataTypes);
				triggerImportHandler.triggerEmptyTable(partitionKey, projectOwnedId, dataTypes);
			}

		} else {
			// Import errors become ProjectException with the server message; both state-changed
			// and storage-clean-active codes become ProjectStateChangedException; credential
			// errors use the decoded message or the generic fallback without logging.
			if (ApiCodeSeries.isProjectImportError(uploadResponse.getCode())) {
				throw new ProjectException(uploadResponse.getMessage());
			} else if (ApiCodeSeries.isProjectStateChangedError(uploadResponse.getCode())) {
				throw new ProjectStateChangedException(uploadResponse.getMessage());
			} else if (ApiCodeSeries.isProjectStorageCleanActiveError(uploadResponse.getCode())) {
				throw new ProjectStateChangedException(uploadResponse.getMessage());
			} else if (ApiCodeSeries.isCredentialsError(uploadResponse.getCode())) {
				String errMessage = apiCodeDecoder.decodeMessage(uploadResponse);
				throw new ProjectIOGenericException(
						errMessage == null ? messages.projectIOGenericException() : errMessage);
			} else {
				logger.error(current);
				logger.error("status=" + uploadResponse.getStatus() + ", code=" + uploadResponse.getCode() + ", message="
						+ uploadResponse.getMessage());
				throw new ProjectIOGenericException(messages.projectIOGenericException());
			}
		}

	}

	/**
	 * Builds an import context whose replace flag is true only for REPLACE, always attaches the
	 * local storage element handler, then adds the filters in the order given; the nonNull guard
	 * covers a null array.
	 */
	private DataImportResult doImport(String partitionKey, String projectOwnedId, byte[] projectBuffer,
			ImportType importType, ImportFilter... filters) {

		DataImportContext importContext = dataMoveContextFactory.importProjectContext(partitionKey, projectOwnedId,
				ImportType.REPLACE.equals(importType));

		importContext.addImportHandler(storageElementImportHandler);

		if (Objects.nonNull(filters)) {
			Stream.of(filters).forEach(importContext::addImportFilter);
		}

		return dataImportService.importData(projectBuffer, importContext);
	}

	/**
	 * Shared by upload and by the download backup step. It requires a non-null id, an existing
	 * local project in the partition and a writer assignment to that partition, and throws the
	 * checkin-locked ProjectException otherwise.
	 */
	private DataExportResult doExport(String projectOwnedId, String partitionKey) {

		Assert.notNull(projectOwnedId, "projectId");

		ProjectOwned project = projectService.selectLocalProjectOwned(partitionKey, projectOwnedId);

		if (project == null) {
			throw new ProjectException(messages.projectLocalNotFound());
		}

		if (project.writerAdapter().notAssignedTo(partitionKey)) {
			throw new ProjectException(messages.projectCheckinLocked(project.getName()));
		}

		return dataExportService.exportProject(projectOwnedId,
				dataMoveContextFactory.exportProjectContext(partitionKey));
	}

}
