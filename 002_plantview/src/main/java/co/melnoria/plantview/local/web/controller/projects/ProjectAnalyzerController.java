/*
 * Starts and shows project analysis tasks. The POST loads the project from the local cache and
 * checks analyze rights. It refuses when an ANALYZER task is already running, or when a complete
 * analysis is asked for without complete rights. Otherwise it builds AnalysisOptions from the
 * bound AnalyzeRequest and the user's scan module, then redirects to the console URL with the new
 * task id. The GET fills the console model from the project, task, context and element snapshot,
 * and on any failure redirects with an alert to a local return path.
 */
package co.melnoria.plantview.local.web.controller.projects;

import co.melnoria.components.annotations.web.WebController;
import co.melnoria.components.errors.ThrowableUtils;
import co.melnoria.plantview.local.components.ProjectMerged;
import co.melnoria.plantview.local.components.analyzer.domain.AnalyzerTaskElement;
import co.melnoria.plantview.local.components.analyzer.engine.AnalysisOptions;
import co.melnoria.plantview.local.components.analyzer.engine.AnalyzerContext;
import co.melnoria.plantview.local.components.io.service.exceptions.IOServiceException;
import co.melnoria.plantview.local.components.service.ProjectAnalyzerConsoleService;
import co.melnoria.plantview.local.components.service.ProjectAnalyzerService;
import co.melnoria.plantview.local.components.service.ProjectService;
import co.melnoria.plantview.local.components.session.LocalProjectCache;
import co.melnoria.plantview.local.i18n.LocalMessages;
import co.melnoria.plantview.local.security.UserPrincipal;
import co.melnoria.plantview.local.web.handler.PartitionKeyHandlerMethodArgumentResolver;
import co.melnoria.plantview.taglibs.smartadmin.tags.general.AlertTag;
import co.melnoria.tasks.domain.Task;
import co.melnoria.tasks.domain.util.TaskElementSnapshot;
import co.melnoria.tasks.service.TaskService;

import java.util.List;
import java.util.Map;
import java.util.Optional;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.security.core.annotation.AuthenticationPrincipal;
import org.springframework.web.bind.annotation.GetMapping;
import org.springframework.web.bind.annotation.PathVariable;
import org.springframework.web.bind.annotation.PostMapping;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestParam;
import org.springframework.web.servlet.mvc.support.RedirectAttributes;

@WebController
@RequestMapping("analyzer")
public class ProjectAnalyzerController {

	private static final Logger logger = LoggerFactory.getLogger(ProjectAnalyzerController.class);

	@Autowired
	private TaskService taskService;
	@Autowired
	private ProjectService projectService;
	@Autowired
	private ProjectAnalyzerService projectAnalyzerService;
	@Autowired
	private ProjectAnalyzerConsoleService projectAnalyzerConsoleService;
	@Autowired
	private LocalProjectCache localProjectCache;
	@Autowired
	private LocalMessages messages;

	@GetMapping("{projectId}/{taskId}")
	public String analyzer(Map<String, Object> model, RedirectAttributes redirectAttributes,
						   @PathVariable String projectId,
						   @PathVariable String taskId,
						   @PartitionKeyHandlerMethodArgumentResolver.PartitionKey String partitionKey,
						   @RequestParam Optional<String> returnTo) {

		// The result is discarded and the call sits outside the try, so if it throws, the alert
		// redirect below does not handle it.
		projectService.projectMergedFromCache(partitionKey, projectId);

		boolean error = false;
		try {
			takeSnapshot(model, projectId, taskId, partitionKey);
		}
		catch(Throwable t) {
			error = true;
			logger.error("analyzer manager", t);
			redirectAttributes.addFlashAttribute("alert_message", AlertTag.AlertMessageFactory.danger(messages.projectIOGenericException()));
		}

		if (error)
			return "redirect:" + localReturnTo(returnTo);

		return "analyzer_console";
	}

	/**
	 * Accepts returnTo only when it starts with "/" but not with "//" or "/\"; otherwise, or when
	 * absent, returns "/projects/list_owned". Example: "//x" falls back to the owned list.
	 */
	private static String localReturnTo(Optional<String> returnTo) {
		return returnTo
				.filter(r -> r.startsWith("/") && !r.startsWith("//") && !r.startsWith("/\\"))
				.orElse("/projects/list_owned");
	}

	/**
	 * Form object bound from the POST parameters. clearCache and deleteMissing count only together
	 * with complete: their getters return false when complete is false, whatever was submitted.
	 * toString prints the raw fields, so complete=false with clearCache=true prints
	 * clearCache=true even though isClearCache() returns false.
	 */
	public static final class AnalyzeRequest {
		private boolean complete;
		private boolean clearCache;
		private boolean deleteMissing;
		/**
		 * Defaults to one thread when the form sends no value; the setter stores any int
		 * unchecked.
		 */
		private int numberOfThreads = 1;

		public boolean isComplete() {
			return complete;
		}

		public void setComplete(boolean complete) {
			this.complete = complete;
		}

		public boolean isClearCache() {
			return complete && clearCache;
		}

		public void setClearCache(boolean clearCache) {
			this.clearCache = clearCache;
		}

		public boolean isDeleteMissing() {
			return complete && deleteMissing;
		}

		public void setDeleteMissing(boolean deleteMissing) {
			this.deleteMissing = deleteMissing;
		}

		public int getNumberOfThreads() {
			return numberOfThreads;
		}

		public void setNumberOfThreads(int numberOfThreads) {
			this.numberOfThreads = numberOfThreads;
		}

		@Override
		public String toString() {
			return "AnalyzeRequest [complete=" + complete + ", clearCache=" + clearCache + ", deleteMissing=" + deleteMissing + ", numberOfThreads=" + numberOfThreads + "]";
		}
	}

	@PostMapping("{projectId}")
	public String analyze(RedirectAttributes redirectAttributes,
						  @AuthenticationPrincipal UserPrincipal userPrincipal,
						  @PartitionKeyHandlerMethodArgumentResolver.PartitionKey String partitionKey,
						  @PathVariable String projectId,
						  AnalyzeRequest analyzeRequest) {

		ProjectMerged merged = localProjectCache.getProject(partitionKey, projectId);
		// Analyze rights are checked first, so a user without them never reaches the running-task
		// lookup.
		if (!merged.canAnalyze()) {
			return "redirect:" + "/errors/errorAccessDenied";
		}

		try {
			Task lastAnalysis = taskService.lastProjectTaskByName(partitionKey, projectId, "ANALYZER");
			// There is already an analysis task for this project in progress, redirect back
			if(lastAnalysis != null && lastAnalysis.isRunning()) {
				redirectAttributes.addFlashAttribute("alert_message", AlertTag.AlertMessageFactory.warning(messages.taskAnalysisAlreadyActive()));
				return "redirect:/projects/list_owned";
			}

			// Safety check
			if(!merged.canAnalyzeComplete() && analyzeRequest.isComplete()) {
				// A complete analysis requested without complete analyze rights is refused with
				// the generic error message rather than access denied, while a partial request
				// passes.
				redirectAttributes.addFlashAttribute("alert_message", AlertTag.AlertMessageFactory.danger(messages.projectIOGenericException()));
				return "redirect:/projects/list_owned";
			}

			// cleanPluginFolder takes isClearCache, so it can only be true for complete analyses.
			// The service returns the new task id used in the redirect.
			String taskId = projectAnalyzerService.runAnalyzer(
					partitionKey,
					projectId,
					AnalysisOptions.builder()
							.complete(analyzeRequest.isComplete())
							.deleteMissing(analyzeRequest.isDeleteMissing())
							.cleanPluginFolder(analyzeRequest.isClearCache())
							.numberOfThreads(analyzeRequest.getNumberOfThreads())
							.scanModule(userPrincipal.hasScanModule())
							.build()
			);

			return "redirect:/analyzer/" + projectId + "/" + taskId;
		}
		catch(IOServiceException x) {
			// An IOServiceException shows its resolved cause message; any other Throwable is
			// logged and replaced by the generic message.
			redirectAttributes.addFlashAttribute("alert_message", AlertTag.AlertMessageFactory.danger(ThrowableUtils.resolveCauseMessage(x)));
			return "redirect:/projects/list_owned";
		}
		catch(Throwable t) {
			logger.error("analyze", t);
			redirectAttributes.addFlashAttribute("alert_message", AlertTag.AlertMessageFactory.danger(messages.projectIOGenericException()));
			return "redirect:/projects/list_owned";
		}
	}

	/**
	 * Takes the project from the cache and records the selected task as its last analysis task. It
	 * then adds the project, merged view, task, analyzer context and snapshot to the model.
	 */
	protected void takeSnapshot(Map<String, Object> model, String projectId, String taskId, String partitionKey) {
		ProjectMerged projectMerged = projectService.projectMergedFromCache(partitionKey, projectId);

		Task task = taskService.selectProjectTask(partitionKey, projectId, taskId);
		projectMerged.lastAnalysisTask(task);

		AnalyzerContext context = projectAnalyzerService.getContext(partitionKey, taskId);

		Map<String, List<TaskElementSnapshot<AnalyzerTaskElement>>> snapshot =
				projectAnalyzerConsoleService.snapshot(partitionKey, projectId, task);

		model.put("project", projectMerged.project());
		model.put("merged", projectMerged);
		model.put("task", task);
		model.put("context", context);
		model.put("snapshot", snapshot);
	}

}
