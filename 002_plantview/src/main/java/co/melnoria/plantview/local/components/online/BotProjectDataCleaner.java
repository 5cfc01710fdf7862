/*
 * Removes stale files of one project from its local cache folder and its data folder. clean runs
 * the cache pass first and the data pass second, and each pass ends by deleting the unknown paths
 * it collected through deleteUnknownPaths. The cache pass deletes the paths that a cache analysis
 * lists for each bucket element. It also adds any parent folder left empty to that analysis's
 * unknowns. The data pass asks the cleaner service which elements to clean, runs a cleaner task
 * and waits for it to end. A failed single-path delete is only logged, but a failed data cleaner
 * task throws a RuntimeException.
 */
package co.melnoria.plantview.local.components.online;

import co.melnoria.components.errors.ThrowableUtils;
import co.melnoria.plantview.local.components.ProjectMerged;
import co.melnoria.plantview.local.components.analyzer.engine.AnalyzerContext;
import co.melnoria.plantview.local.components.service.ProjectCleanerService;
import co.melnoria.projects.domain.BaseBucketElement;
import co.melnoria.projects.domain.BucketElement;
import co.melnoria.tasks.TaskResult;

import java.io.IOException;
import java.nio.file.Path;
import java.util.List;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.Future;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.stereotype.Component;

@Component
public class BotProjectDataCleaner {

	private Logger logger = LoggerFactory.getLogger(BotProjectDataCleaner.class);

	/**
	 * Cache cleanup always finishes before data cleanup starts, so a RuntimeException from the
	 * data pass reaches the caller after the cache work is already done.
	 */
	protected void clean(BotWorkerContext botContext, ProjectMerged project) {
		cleanProjectCache(botContext, project);
		cleanProjectData(botContext, project);
	}

	/**
	 * Clean project data folder.
	 */
	private void cleanProjectData(BotWorkerContext context, ProjectMerged project) {
		logger.info(context.getLogMessage(project, "cleaning project data"));
		AnalyzerContext analysis = context.getAnalyzerContextFactory().fastWithSnapshot(project.local(), project.localPath(), context.getAccountId());
		// The same analysis object is read by the cleaner service query below and by getUnknowns
		// at the end, so the import must happen before either.
		analysis.importProjectPath();
		List<BucketElement> notAnalyzed = context.getCleanerService().analyzerBucketElementToAnalyze(analysis, context.getAccountId(), project.getId());
		if(notAnalyzed.size() > 0) {
			logger.info(context.getLogMessage(project, "project data element(s) to clean ".concat(String.valueOf(notAnalyzed.size()))));
			ProjectCleanerService.CleanerTaskSpool cleanerSpool = context.getCleanerService().runCleanerTaskOnline(context.getAccountId(), project, notAnalyzed);
			logger.debug(context.getLogMessage(project, "cleaning project data task started"));
			Future<TaskResult> thread = cleanerSpool.getThread();
			try {
				// get blocks until the cleaner task ends, which makes this method synchronous and
				// keeps the unknown-path deletion below from starting before the task has
				// finished.
				TaskResult result = thread.get();
				logger.debug(context.getLogMessage(project,
					"cleaning project data task ".concat(cleanerSpool.getTask().getId())
					.concat(" ended")
					.concat(result.hasError() ? " with error ".concat(result.getMessage()) : "")
				));
				// A task that finishes with an error becomes a RuntimeException carrying its
				// cause, so the unknown data paths are not deleted and the final "clean" message
				// is not logged.
				if(result.hasError()) {
					throw new RuntimeException(result.getCause());
				}
			} catch(InterruptedException | ExecutionException e) {
				logger.error(context.getLogMessage(project,
					"cleaning project data task ".concat(cleanerSpool.getTask().getId())
					.concat(" unexpected error")
					.concat(ThrowableUtils.resolveCauseMessage(e))
				));
				throw new RuntimeException(e);
			}
		}
		// This also runs when no element needed cleaning, so unknown data paths are removed on
		// every call.
		deleteUnknownPaths(context, project, analysis.getUnknowns(), "data");
		logger.info(context.getLogMessage(project, "the project data is clean"));
	}

	/**
	 * Clean project cache folder. The action is synchronous.
	 */
	private void cleanProjectCache(BotWorkerContext botContext, ProjectMerged project) {
		logger.info(botContext.getLogMessage(project, "cleaning project cache"));
		BotCacheAnalyzer.CacheContext cleanContext = botContext.analyzeProjectCache(project);
		if(cleanContext.getCacheToClean().size() > 0) {
			logger.info(botContext.getLogMessage(project, "project cache element(s) to clean ".concat(String.valueOf(cleanContext.getCacheToClean().size()))));
			// The map gives, for each bucket element id, the paths to delete for it; an id with an
			// empty list deletes nothing.
			for(BaseBucketElement.BucketElementId beid: cleanContext.getCacheToClean().keySet()) {
				List<Path> paths = cleanContext.getCacheToClean().get(beid);
				for(Path path: paths) {
					try {
						botContext.getIOService().deletePath(path);
						logger.info(botContext.getLogMessage(project, beid, path.toAbsolutePath().toString().concat(" deleted")));
						// When a delete leaves its direct parent folder empty, that folder is
						// appended to the context's unknowns list, so the deleteUnknownPaths call
						// below removes it as well. Only the direct parent is checked.
						if(botContext.getIOService().isDirectoryEmptySafe(path.getParent())) {
							cleanContext.getUnknowns().add(path.getParent());
						}
					} catch(IOException x) {
						logger.error(botContext.getLogMessage(project, beid,
							path.toAbsolutePath().toString().concat(": ")
							.concat(ThrowableUtils.resolveCauseMessage(x))));
					}
				}
			}
		}
		deleteUnknownPaths(botContext, project, cleanContext.getUnknowns(), "cache");
		logger.info(botContext.getLogMessage(project, "the project cache is clean"));
	}

	/**
	 * Delete unknown paths.
	 */
	private void deleteUnknownPaths(BotWorkerContext botContext, ProjectMerged project, List<Path> paths, String label) {
		// An empty list logs nothing and deletes nothing. label only changes the log text, "data"
		// or "cache".
		if(paths.size() > 0) {
			logger.info(botContext.getLogMessage(project, "unknown project ".concat(label).concat(" file(s) to delete ").concat(String.valueOf(paths.size()))));
			for(Path path: paths) {
				try {
					botContext.getIOService().deletePath(path);
					logger.info(botContext.getLogMessage(project, path.toAbsolutePath().toString().concat(" deleted")));
				} catch(IOException x) {
					logger.error(botContext.getLogMessage(project, path.toAbsolutePath().toString().concat(": ").concat(ThrowableUtils.resolveCauseMessage(x))));
				}
			}
		}
	}
}
