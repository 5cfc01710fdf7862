/*
 * Removes a project that the merged view reports as deletable by synchronization, first through
 * the online service under the context's account and then by deleting its local data path.
 */
package co.melnoria.plantview.local.components.online.processor.projects;

import co.melnoria.plantview.local.components.ProjectMerged;
import co.melnoria.plantview.local.components.online.BotWorkerContext;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class SyncDeleteInternalProcessor implements InternalProjectProcessor {

	private Logger logger = LoggerFactory.getLogger(SyncDeleteInternalProcessor.class);

	@Override
	public boolean isRunnable(BotWorkerContext context, ProjectMerged project) {
		return project.canSynchronizeDelete();
	}

	@Override
	public boolean process(BotWorkerContext context, ProjectMerged project) {

		logger.info(context.getLogMessage(project, "obsolete project found"));

		delete(context, project);

		return false;

	}

	/**
	 * The online delete runs and is logged first, so if the path deletion throws, the project is
	 * already gone online; the logged path is the project's folder path resolved against
	 * localPath.
	 */
	protected void delete(BotWorkerContext context, ProjectMerged project) {
		context.getProjectService().deleteProjectOnline(context.getAccountId(), project.getId());
		logger.info(context.getLogMessage(project, "project deleted"));
		context.getProjectService().deleteProjectPath(project.getProject(), project.localPath());
		logger.info(context.getLogMessage(project,
				"project data path '" + project.localPath().resolve(project.getProject().getFolderPath())
						+ "' deleted"));
	}

}
