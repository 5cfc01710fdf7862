/*
 * Claims a project whenever any of six background activities is running on it; process only logs
 * that the work was skipped and returns false.
 */
package co.melnoria.plantview.local.components.online.processor.projects;

import co.melnoria.plantview.local.components.ProjectMerged;
import co.melnoria.plantview.local.components.online.BotWorkerContext;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class SkipInternalProcessor implements InternalProjectProcessor {

	private Logger logger = LoggerFactory.getLogger(SkipInternalProcessor.class);

	@Override
	public boolean isRunnable(BotWorkerContext context, ProjectMerged project) {

		// Any single flag suffices; the same flags feed the activity text in
		// ProjectMergedInfoProcessor.
		return project.isAnalyzing() || project.isRecapConverterRunning() || project.isE57PvzCompressorRunning()
				|| project.isCleanerWorking() || project.isStorageWorking() || project.isDownloadingProject();
	}

	@Override
	public boolean process(BotWorkerContext context, ProjectMerged project) {

		logger.info(context.getLogMessage(project, "working in progress, process skipped"));

		return false;
	}

}
