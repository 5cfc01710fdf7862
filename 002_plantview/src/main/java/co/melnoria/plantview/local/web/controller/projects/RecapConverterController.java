/*
 * Serves the recap converter console for a project and starts new conversion runs. The POST
 * handler refuses to start while the project's last "RECAPCONV" task is still running; otherwise
 * it starts the converter and redirects to the GET console URL for the new task id. The GET
 * handler first calls the project service's detail-sync method, then uses takeSnapshot to fill the
 * model with the merged project, the task, its converter context and the console snapshot. Any
 * failure in either handler ends in a flash alert and a redirect instead of an error page.
 */
package co.melnoria.plantview.local.web.controller.projects;

import co.melnoria.components.annotations.web.WebController;
import co.melnoria.components.errors.ThrowableUtils;
import co.melnoria.plantview.local.components.ProjectMerged;
import co.melnoria.plantview.local.components.io.service.exceptions.IOServiceException;
import co.melnoria.plantview.local.components.recapconverter.domain.RecapConverterTaskElement;
import co.melnoria.plantview.local.components.recapconverter.engine.RecapConverterContext;
import co.melnoria.plantview.local.components.service.ProjectService;
import co.melnoria.plantview.local.components.service.RecapConverterConsoleService;
import co.melnoria.plantview.local.components.service.RecapConverterService;
import co.melnoria.plantview.local.i18n.LocalMessages;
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
import org.springframework.web.bind.annotation.GetMapping;
import org.springframework.web.bind.annotation.PathVariable;
import org.springframework.web.bind.annotation.PostMapping;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestParam;
import org.springframework.web.servlet.mvc.support.RedirectAttributes;

@WebController
@RequestMapping("recap-converter")
public class RecapConverterController {

	private static final Logger logger = LoggerFactory.getLogger(RecapConverterController.class);

	@Autowired
	private TaskService taskService;
	@Autowired
	private ProjectService projectService;
	@Autowired
	private RecapConverterService recapConverterService;
	@Autowired
	private RecapConverterConsoleService recapConverterConsoleService;

	@Autowired
	private LocalMessages messages;

	@GetMapping({ "{projectId}/{taskId}" })
	public String rercapConverter(
			Map<String, Object> model,
			RedirectAttributes redirectAttributes,
			@PathVariable String projectId,
			@PathVariable String taskId,
			@PartitionKeyHandlerMethodArgumentResolver.PartitionKey String partitionKey,
			@RequestParam Optional<String> returnTo) {

		// This call sits outside the try, so an exception here leaves the method instead of
		// turning into the alert-and-redirect below.
		projectService.projectMergedDetailSyncedTasks(partitionKey, projectId);

		try {
			takeSnapshot(model, projectId, taskId, partitionKey);
			return "recap_converter_console";
		} catch (Throwable t) {
			logger.error("recap converter", t);
			redirectAttributes.addFlashAttribute("alert_message", AlertTag.AlertMessageFactory.danger(messages.projectIOGenericException()));
			return "redirect:" + returnTo.filter(RecapConverterController::isLocalPath).orElse("/projects/list_owned");
		}
	}

	/**
	 * Accepts only site-relative paths: "/projects/list" passes, while "//host" and "/\host" are
	 * rejected because browsers can read them as a link to another host.
	 */
	private static boolean isLocalPath(String path) {
		return path.startsWith("/") && !path.startsWith("//") && !path.startsWith("/\\");
	}

	public final static class RecapConverterRequest {
		private String projectId;

		public String getProjectId() {
			return projectId;
		}

		public void setProjectId(String projectId) {
			this.projectId = projectId;
		}

		@Override
		public String toString() {
			// Prints "ConvertRequest [projectId=p1]", or "ConvertRequest []" when no project id is
			// set.
			return "ConvertRequest [" + (projectId != null ? "projectId=" + projectId : "") + "]";
		}
	}

	@PostMapping({ "{projectId}" })
	public String convert(RedirectAttributes redirectAttributes,
			@PartitionKeyHandlerMethodArgumentResolver.PartitionKey String partitionKey,
			@PathVariable String projectId,
			RecapConverterContext.ConversionParams conversionParams) {
		try {
			Task lastConverter = taskService.lastProjectTaskByName(partitionKey, projectId, "RECAPCONV");
			// A null result means the project has no earlier converter task, so a new one may
			// start; a task that exists but is not running also lets a new run start.
			if (lastConverter != null) {
				if (lastConverter.isRunning()) {
					redirectAttributes.addFlashAttribute("alert_message", AlertTag.AlertMessageFactory.warning(messages.taskRecapConverterAlreadyActive()));
					return "redirect:/projects/list_owned";
				}
			}
			// runConverter returns the new task's id, which becomes the second path segment that
			// the GET console handler reads.
			String taskId = recapConverterService.runConverter(partitionKey, projectId, conversionParams);
			return "redirect:/recap-converter/" + projectId + "/" + taskId;
		} catch (IOServiceException x) {
			// IOServiceException is shown to the user as its cause message and is not logged;
			// every other failure is logged and shown only as the generic message.
			redirectAttributes.addFlashAttribute("alert_message", AlertTag.AlertMessageFactory.danger(ThrowableUtils.resolveCauseMessage(x)));
			return "redirect:/projects/list_owned";
		} catch (Throwable t) {
			logger.error("recap converter", t);
			redirectAttributes.addFlashAttribute("alert_message", AlertTag.AlertMessageFactory.danger(messages.projectIOGenericException()));
			return "redirect:/projects/list_owned";
		}
	}

	/**
	 * The model keys "project", "merged", "task", "context" and "snapshot" are the names the
	 * console view reads. The task is attached to the merged project before either goes into the
	 * model.
	 */
	protected void takeSnapshot(Map<String, Object> model, String projectId, String taskId, String partitionKey) {
		ProjectMerged projectMerged = projectService.projectMergedFromCache(partitionKey, projectId);

		Task task = taskService.selectProjectTask(partitionKey, projectId, taskId);
		projectMerged.lastRecapConverterTask(task);

		RecapConverterContext context = recapConverterService.getContext(partitionKey, taskId);

		Map<String, List<TaskElementSnapshot<RecapConverterTaskElement>>> snapshot = recapConverterConsoleService.snapshot(partitionKey, projectId, task);

		model.put("project", projectMerged.project());
		model.put("merged", projectMerged);

		model.put("task", task);
		model.put("context", context);
		model.put("snapshot", snapshot);
	}

}
