/*
 * Logs a one-line publish-date status for a merged project while the company configuration is not
 * deleted. It first picks at most one running activity, then picks the log form by where the
 * project lives: on both sides with differing dates, on both sides in step, or on one side only.
 * Unlike the other processors here, process returns true.
 */
package co.melnoria.plantview.local.components.online.processor.projects;

import co.melnoria.plantview.local.components.ProjectMerged;
import co.melnoria.plantview.local.components.online.BotWorkerContext;
import co.melnoria.projects.domain.ProjectOwned;

import java.util.Date;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class ProjectMergedInfoProcessor implements InternalProjectProcessor {

	private Logger logger = LoggerFactory.getLogger(ProjectMergedInfoProcessor.class);

	@Override
	public boolean isRunnable(BotWorkerContext context, ProjectMerged project) {
		return context.getCompanyConfiguration().notDeleted();
	}

	@Override
	public boolean process(BotWorkerContext context, ProjectMerged project) {

		ProjectOwned cloud = project.cloudOwned();

		ProjectOwned local = project.localOwned();

		String workInProgress = null;

		// Checks run in a fixed priority, so when several activities are active only the first
		// match is reported; the same six flags are tested by SkipInternalProcessor.
		if (project.isAnalyzing()) {

			workInProgress = "analyzer is running";

		} else if (project.isRecapConverterRunning()) {

			workInProgress = "recap converter is running";

		} else if (project.isE57PvzCompressorRunning()) {

			workInProgress = "e57pvz compressor is running";

		} else if (project.isCleanerWorking()) {

			workInProgress = "cleaner is running";

		} else if (project.isStorageWorking()) {

			workInProgress = "download from storage is running";

		} else if (project.isDownloadingProject()) {

			workInProgress = "download all from storage is running";

		}

		// Example: while the analyzer runs this becomes ", current activity=analyzer is running";
		// with no activity it is empty, so the message ends right after the date.
		workInProgress = workInProgress == null ? "" : ", current activity=".concat(workInProgress);

		if (project.isBoth()) {

			if (project.isPublishDateMismatch()) {

				logger.info(context.getLogMessage(project, "publish date mismatch {}, local {}{}"),
						formatCheckinDate(cloud.getCheckinDate()), formatCheckinDate(local.getCheckinDate()),
						workInProgress);

			} else {

				// Dates agree, so the cloud date alone stands for both sides.
				printPublishDate(context, "", cloud, workInProgress);

			}

		} else if (project.isOnlyCloud()) {

			// print project info
			printPublishDate(context, "", cloud, workInProgress);

		} else {

			// print local project info
			printPublishDate(context, "local ", local, workInProgress);

		}

		return true;
	}

	private void printPublishDate(BotWorkerContext context, String label, ProjectOwned project, String workInProgress) {
		logger.info(context.getLogMessage(project, "{}publish date {}{}"), label,
				formatCheckinDate(project.getCheckinDate()), workInProgress);
	}

	private String formatCheckinDate(Date checkinDate) {
		// A null date prints as "never published" instead of a formatted ISO date.
		return checkinDate != null ? BotWorkerContext.FORMAT_DATE_TIME_ISO.format(checkinDate) : "never published";
	}

}
