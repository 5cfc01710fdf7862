/*
 * Handles a project that exists only in the cloud, has a downloadable path and has its storage
 * loaded: it fetches the server version, synchronizes and merges the local copy, then downloads
 * data if disk space allows.
 */
package co.melnoria.plantview.local.components.online.processor.projects;

import co.melnoria.plantview.local.components.ProjectMerged;
import co.melnoria.plantview.local.components.online.BotWorkerContext;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class NewProjectInternalProcessor implements InternalProjectProcessor {

	private Logger logger = LoggerFactory.getLogger(NewProjectInternalProcessor.class);

	@Override
	public boolean isRunnable(BotWorkerContext context, ProjectMerged project) {
		return project.isOnlyCloud() && project.canDownloadPath() && project.hasStorageLoaded();
	}

	@Override
	public boolean process(BotWorkerContext context, ProjectMerged project) {

		// The server version is fetched with the context's own path, unlike the synchronize
		// processor's one-argument call; the local synchronization and merge follow, so the merged
		// project carries the refreshed local copy before the download.
		logger.info(context.getLogMessage(project, "new project found"));

		// retrieve server version for the project
		context.getServerVersion(project, context.getPath());

		// synchronize current existing local projects
		context.synchronizeLocalProject(project.projectOwned());

		// update ProjectMerged with upgraded local project
		context.updateProjectMergedWithLocal(project);

		// download data
		if (context.notSpaceExhausted()) {

			context.downloadProjectData(project, true);

		} else {

			logger.warn(
					context.getLogMessage(project, "disk space usage threshold exceeded! download data will be skipped"));

		}

		return false;
	}

}
