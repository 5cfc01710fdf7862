/*
 * Applies pending updates to a project that can synchronize: it fetches the server version, cleans
 * the project data and downloads fresh data unless disk space is exhausted.
 */
package co.melnoria.plantview.local.components.online.processor.projects;

import co.melnoria.plantview.local.components.ProjectMerged;
import co.melnoria.plantview.local.components.online.BotWorkerContext;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class SynchronizeInternalProcessor implements InternalProjectProcessor {

	private Logger logger = LoggerFactory.getLogger(SynchronizeInternalProcessor.class);

	@Override
	public boolean isRunnable(BotWorkerContext context, ProjectMerged project) {
		return project.canSynchronize();
	}

	@Override
	public boolean process(BotWorkerContext context, ProjectMerged project) {

		logger.info(context.getLogMessage(project, "project updates found"));

		context.getServerVersion(project);

		// Cleaning here is unconditional, unlike CleanAndDownloadInternalProcessor, which first
		// asks canClean.
		context.cleanProjectData(project);

		if (context.notSpaceExhausted()) {

			// When space is exhausted, the data stays cleaned with no new download.
			context.downloadProjectData(project, true);

		} else {

			logger.warn(context.getLogMessage(project,
					"download data skipped due to disk space usage threshold exceeded"));

		}

		return false;
	}

}
