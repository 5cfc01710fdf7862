/*
 * Web endpoints for the E57PVZ compression task of a project. The POST checks the user's scan
 * module and that no E57PVZ task of the project is running. It then starts the compressor through
 * the service and redirects to the GET console URL built from the returned task id. The GET builds
 * the console model from the cached project, the task, its context and a snapshot of task
 * elements. On any failure it redirects with a danger alert to a return path that must be local.
 */
package co.melnoria.plantview.local.web.controller.projects;

import co.melnoria.components.annotations.web.WebController;
import co.melnoria.components.errors.ThrowableUtils;
import co.melnoria.plantview.local.components.ProjectMerged;
import co.melnoria.plantview.local.components.e57pvz.domain.E57PvzTaskElement;
import co.melnoria.plantview.local.components.e57pvz.engine.E57PvzContext;
import co.melnoria.plantview.local.components.io.service.exceptions.IOServiceException;
import co.melnoria.plantview.local.components.service.E57PvzCompressorConsoleService;
import co.melnoria.plantview.local.components.service.E57PvzCompressorService;
import co.melnoria.plantview.local.components.service.ProjectService;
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
@RequestMapping("e57pvz-compressor")
public class E57PvzCompressorController {

	private static final Logger logger = LoggerFactory.getLogger(E57PvzCompressorController.class);

	@Autowired
	private TaskService taskService;
	@Autowired
	private ProjectService projectService;
	@Autowired
	private E57PvzCompressorService e57PvzCompressorService;
	@Autowired
	private E57PvzCompressorConsoleService e57PvzCompressorConsoleService;
	@Autowired
	private LocalMessages messages;

	@GetMapping("{projectId}/{taskId}")
	public String e57pvzCompressor(Map<String, Object> model, RedirectAttributes redirectAttributes,
								   @PathVariable String projectId,
								   @PathVariable String taskId,
								   @PartitionKeyHandlerMethodArgumentResolver.PartitionKey String partitionKey,
								   @RequestParam Optional<String> returnTo) {

		// The result is discarded and the call sits outside the try, so an exception here reaches
		// the framework instead of producing the alert redirect below.
		projectService.projectMergedDetailSyncedTasks(partitionKey, projectId);

		try {
			takeSnapshot(model, projectId, taskId, partitionKey);
			return "e57pvz_compressor_console";
		} catch (Throwable t) {
			logger.error("e57pvz compressor", t);
			redirectAttributes.addFlashAttribute("alert_message", AlertTag.AlertMessageFactory.danger(messages.projectIOGenericException()));
		}

		return "redirect:" + localReturnTo(returnTo);
	}

	/**
	 * Keeps returnTo only if it starts with a single "/" and not "//" or "/\", forms a browser can
	 * read as another host. Anything else, or no value, falls back to the owned projects list.
	 * Example: "/projects/x" passes, while "//host" gives "/projects/list_owned".
	 */
	private static String localReturnTo(Optional<String> returnTo) {
		return returnTo
				.filter(r -> r.startsWith("/") && !r.startsWith("//") && !r.startsWith("/\\"))
				.orElse("/projects/list_owned");
	}

	@PostMapping("{projectId}")
	public String compress(RedirectAttributes redirectAttributes,
						   @AuthenticationPrincipal UserPrincipal userPrincipal,
						   @PartitionKeyHandlerMethodArgumentResolver.PartitionKey String partitionKey,
						   @PathVariable String projectId,
						   E57PvzContext.CompressionParams compressionParams) {

		// A user without the scan module is sent to access denied before any task lookup.
		if (!userPrincipal.hasScanModule()) {
			return "redirect:" + "/errors/errorAccessDenied";
		}

		try {
			Task lastCompression = taskService.lastProjectTaskByName(partitionKey, projectId, "E57PVZ");
			// A null result means no earlier E57PVZ task, so compression may start; only a running
			// task blocks it.
			if (lastCompression != null && lastCompression.isRunning()) {
				redirectAttributes.addFlashAttribute("alert_message", AlertTag.AlertMessageFactory.warning(messages.taskE57PvzCompressorAlreadyActive()));
				return "redirect:/projects/list_owned";
			}

			String taskId = e57PvzCompressorService.runCompressor(partitionKey, projectId, compressionParams);
			return "redirect:/e57pvz-compressor/" + projectId + "/" + taskId;
		} catch (IOServiceException x) {
			redirectAttributes.addFlashAttribute("alert_message", AlertTag.AlertMessageFactory.danger(ThrowableUtils.resolveCauseMessage(x)));
			return "redirect:/projects/list_owned";
		} catch (Throwable t) {
			logger.error("e57pz compressor", t);
			redirectAttributes.addFlashAttribute("alert_message", AlertTag.AlertMessageFactory.danger(messages.projectIOGenericException()));
			return "redirect:/projects/list_owned";
		}

	}

	/**
	 * Loads the project from the cache and attaches the selected task as its last compressor task.
	 * It then puts the project, merged view, task, compressor context and element snapshot into
	 * the model.
	 */
	protected void takeSnapshot(Map<String, Object> model, String projectId, String taskId, String partitionKey) {
		ProjectMerged projectMerged = projectService.projectMergedFromCache(partitionKey, projectId);
		Task task = taskService.selectProjectTask(partitionKey, projectId, taskId);
		projectMerged.lastE57PvzCompressorTask(task);
		E57PvzContext context = e57PvzCompressorService.getContext(partitionKey, taskId);
		Map<String, List<TaskElementSnapshot<E57PvzTaskElement>>> snapshot =
				e57PvzCompressorConsoleService.snapshot(partitionKey, projectId, task);

		model.put("project", projectMerged.project());
		model.put("merged", projectMerged);
		model.put("task", task);
		model.put("context", context);
		model.put("snapshot", snapshot);
	}

}
