/*
 * Moves projects in and out of package files. Export checks that the project is known locally and
 * may be exported, then wraps the data export result with the package service. The first import
 * accepts only a package whose project id is unknown both in the merged cache and among locally
 * owned projects; it imports the package, records a ProjectImport row and publishes a
 * ProjectSyncEvent. The second import overwrites an existing local project from a package with the
 * same id. It can first back up the local data and import that backup again afterwards, so local
 * data is laid over the file version.
 */
package co.melnoria.plantview.local.components.service;

import co.melnoria.plantview.local.components.ProjectMerged;
import co.melnoria.plantview.local.components.domain.ProjectImport;
import co.melnoria.plantview.local.components.events.ProjectSyncEvent;
import co.melnoria.plantview.local.components.exceptions.ProjectExportException;
import co.melnoria.plantview.local.components.exceptions.ProjectImportException;
import co.melnoria.plantview.local.components.exceptions.ProjectNotFoundException;
import co.melnoria.plantview.local.components.exchange.PackageExportResult;
import co.melnoria.plantview.local.components.exchange.PackageService;
import co.melnoria.plantview.local.components.exchange.ProjectPackageImportResult;
import co.melnoria.plantview.local.i18n.LocalMessages;
import co.melnoria.projects.data.movement.DataExportResult;
import co.melnoria.projects.data.movement.DataImportResult;
import co.melnoria.projects.data.movement.services.DataExportService;
import co.melnoria.projects.data.movement.services.DataImportService;
import co.melnoria.projects.data.movement.services.DataMoveContextFactory;
import co.melnoria.projects.domain.Project;
import co.melnoria.projects.domain.ProjectOwned;

import java.util.Date;
import java.util.Objects;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.context.ApplicationEventPublisher;
import org.springframework.stereotype.Service;
import org.springframework.transaction.annotation.Transactional;

@Service
public class ProjectExchangeService {

	protected final static Logger logger = LoggerFactory.getLogger(ProjectExchangeService.class);

	@Autowired
	private ApplicationEventPublisher publisher;

	@Autowired
	private DataExportService exportService;

	@Autowired
	private DataImportService importService;

	@Autowired
	private ProjectService projectService;

	@Autowired
	private ProjectImportService projectImportService;

	@Autowired
	private DataMoveContextFactory dataMoveContextFactory;

	@Autowired
	private PackageService packageService;

	@Autowired
	private LocalMessages messages;

	public PackageExportResult exportProject(String partitionKey, String projectId) {
		ProjectMerged pm = projectService.projectMergedFromCache(partitionKey, projectId);
		// A cached entry with no local project is treated the same as no entry at all.
		if (pm == null || pm.local() == null)
			throw new ProjectNotFoundException(messages.projectLocalNotFound());

		if (pm.canNotExport())
			throw new ProjectExportException(messages.projectExportIllegalState(pm.getName()));

		DataExportResult exportResult = exportService.exportProject(projectId,
				dataMoveContextFactory.exportProjectContext(partitionKey));

		return new PackageExportResult(exportResult, packageService, projectId);
	}

	/**
	 * Import of a project not yet present locally. After a successful import the project is
	 * reloaded, the import is logged and a sync event is published. A failed import result is
	 * returned with a null project rather than thrown.
	 */
	@Transactional
	public ProjectPackageImportResult importProject(String partitionKey, String fileName,
			byte[] packageBuffer) {

		PackageService.ProjectPackage projectPackage = null;
		ProjectMerged projectMerged = null;
		try {
			// Any failure while extracting, Errors included, is rethrown as ProjectImportException
			// carrying only its message.
			projectPackage = packageService.extractPackage(partitionKey, fileName, packageBuffer);
		} catch (Throwable e) {
			throw new ProjectImportException(e.getMessage());
		}

		try {
			// A not-found lookup leaves projectMerged null, which is the only case that lets the
			// import go on; other exceptions propagate.
			projectMerged = projectService.projectMergedFromCache(partitionKey, projectPackage.getProjectId());
		} catch (ProjectNotFoundException e) {
			// not known locally: the package can be imported
		}

		// Any cached project blocks the import; the imported flag only chooses which message is
		// shown.
		if (projectMerged != null) {
			if (projectMerged.isImported())
				throw new ProjectImportException(messages.projectImportIllegalStateImported(projectMerged.getName()));
			else
				throw new ProjectImportException(messages.projectImportIllegalState(projectMerged.getName()));
		} else {
			// Even without a cache entry, a locally owned project with the same id counts as
			// already imported.
			ProjectOwned projectOwned = projectService.selectLocalProjectOwned(partitionKey, projectPackage.getProjectId());
			if (projectOwned != null)
				throw new ProjectImportException(messages.projectImportIllegalStateImported(projectOwned.getName()));
		}

		DataImportResult importResult = importService.importData(projectPackage.getBuffer(),
				dataMoveContextFactory.importLocalProjectFromFileContext(partitionKey, true));

		// Cleaned right after the import and before its result is checked, so a failed import also
		// releases the package.
		projectPackage.clean();

		Project imported = null;
		if (importResult.isOk()) {
			imported = projectService.selectLocalProject(partitionKey, projectPackage.getProjectId());

			ProjectImport projectImport = new ProjectImport();
			projectImport.setProjectId(imported.getId());
			projectImport.setFileName(fileName);
			projectImport.setImportDate(new Date());
			projectImportService.insertProjectImport(partitionKey, projectImport);

			publisher.publishEvent(new ProjectSyncEvent(this, partitionKey, imported));
		}

		return new ProjectPackageImportResult(importResult, imported);
	}

	/**
	 * Import into the existing local project projectId. With replaceData true the file content
	 * replaces local data. With false, local data is exported first, the file is imported, then
	 * the backup is imported again with a non-replacing context. Example: replaceData=false gives
	 * mergeLocalData=true, so there is a backup export, the file import and the backup import.
	 */
	@Transactional
	public ProjectPackageImportResult importProject(String partitionKey, String projectId, String fileName, boolean replaceData,
			byte[] packageBuffer) {
		Project replaced = projectService.selectLocalProject(partitionKey, projectId);
		PackageService.ProjectPackage projectPackage = null;
		try {
			projectPackage = packageService.extractPackage(partitionKey, fileName, packageBuffer);
		} catch (Throwable e) {
			throw new ProjectImportException(e.getMessage());
		}

		// Check
		if (!replaced.getId().equals(projectPackage.getProjectId()))
			throw new ProjectImportException(messages.projectImportIllegalStateIdMismatch(replaced.getName()));

		// Used only as the prefix of the error logs in the backup and merge phases.
		String current = "Import from file project " + replaced.getName() + "[" + projectId + "], replace=" + replaceData;

		boolean mergeLocalData = !replaceData;
		DataExportResult exportResult = null;
		if (mergeLocalData) {
			// Backup local data
			exportResult = exportService.exportProject(projectId, dataMoveContextFactory.exportProjectContext(partitionKey));
			if (exportResult.isKo()) {
				logger.error(current.concat(", phase=backup local data to merge"), exportResult.getError());
				throw new ProjectImportException("Backup local data to merge error: ".concat(exportResult.getErrorMessage()),
						exportResult.getError());
			}
		}

		// Replace content
		DataImportResult importResult = importService.importData(projectPackage.getBuffer(),
				dataMoveContextFactory.importLocalProjectFromFileContext(replaced, partitionKey, replaceData));

		projectPackage.clean();

		if (importResult.isOk()) {
			// exportResult is non-null only when replaceData was false, so this branch is the
			// merge phase.
			if (Objects.nonNull(exportResult)) {
				// Merge the backed up local data into the imported version
				importResult = importService.importData(exportResult.getBuffer(),
						dataMoveContextFactory.importProjectContext(partitionKey, replaced.getId(), false));
				if (importResult.isKo()) {
					logger.error(current.concat(", phase=merge local data with published version"), importResult.getError());
					throw new ProjectImportException("Merge local data with file version error: ".concat(importResult.getErrorMessage()),
							importResult.getError());
				}
			}

			publisher.publishEvent(new ProjectSyncEvent(this, partitionKey, replaced));
		}

		// In the merge case the result returned is that of the backup import, not of the file
		// import; a failed file import skips both the merge and the event.
		return new ProjectPackageImportResult(importResult, replaced);
	}
}
