/*
 * Runs the routine refresh for a merged project while the company configuration is not deleted: it
 * rebuilds actions when the context is unlocked, cleans data when the project allows it, then
 * downloads data unless disk space is exhausted.
 */
package co.melnoria.plantview.local.components.online.processor.projects;

import co.melnoria.plantview.local.components.ProjectMerged;
import co.melnoria.plantview.local.components.online.BotWorkerContext;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class CleanAndDownloadInternalProcessor implements InternalProjectProcessor {

	private Logger logger = LoggerFactory.getLogger(CleanAndDownloadInternalProcessor.class);

	@Override
	public boolean isRunnable(BotWorkerContext context, ProjectMerged project) {
		return context.getCompanyConfiguration().notDeleted();
	}

	@Override
	public boolean process(BotWorkerContext context, ProjectMerged project) {

		if (context.unlocked()) {
			logger.info(context.getLogMessage(project, "rebuilding actions"));
			project.reComputeActions();
		}

		if (project.canClean()) {
			context.cleanProjectData(project);
		}

		if (context.notSpaceExhausted()) {

			// Passes false as the second argument, whereas the new-project and synchronize
			// processors pass true.
			context.downloadProjectData(project, false);

		} else {

			logger.warn(
					context.getLogMessage(project, "disk space usage threshold exceeded! download data will be skipped"));

		}

		return false;
	}

}
