/*
 * Syncs one project version from online storage through the project data move service. Called
 * without a path, it runs the download together with the auxiliary data sync. Called with a path,
 * it downloads into that path's absolute form and then logs where the project folder now lives.
 */
package co.melnoria.plantview.local.components.online;

import co.melnoria.components.time.TimeUtils;
import co.melnoria.plantview.local.components.ProjectMerged;

import java.nio.file.Path;
import java.util.Objects;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.stereotype.Component;

@Component
public class BotProjectMetaDownloader {

	private Logger logger = LoggerFactory.getLogger(BotProjectMetaDownloader.class);

	/**
	 * Perform metadata download and aux data synchronisation version.
	 */
	public void get(BotWorkerContext context, ProjectMerged project) {
		get(context, project, null);
	}

	/**
	 * Syncs project metadata and data.
	 */
	protected void get(BotWorkerContext context, ProjectMerged project, Path projectPath) {
		logger.info(context.getLogMessage(project, "syncing version with publish date {}"),
			TimeUtils.FORMAT_DATE_TIME.format(project.getProject().getCheckinDate()));
		// A null path selects the aux-data sync variant, which is the one the public get always
		// uses.
		if(projectPath == null) {
			// project version sync
			context.getProjectDataMoveService()
				.onlineDownloadAndSyncAuxData(context.getAccountId(), project.getId());
		} else {
			context.getProjectDataMoveService()
				.onlineDownload(context.getAccountId(), project.getId(), projectPath.toAbsolutePath().toString());
		}
		logger.info(context.getLogMessage(project, "version synced"));
		// The logged folder is projectPath resolved with the project's folder path; for example,
		// /data with "a/b" gives /data/a/b.
		if(Objects.nonNull(projectPath)) {
			logger.info(context.getLogMessage(project, "path assigned to {}"),
				projectPath.resolve(project.getProject().getFolderPath()).toAbsolutePath().toString());
		}
	}
}
