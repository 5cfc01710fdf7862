/*
 * Serves the console page for one storage task of a project, unless the partition uses simple
 * storage. controlPanel first calls projectMergedDetailSyncedTasks and then takeSnapshot, which
 * loads the task and chooses the retrieve or store context by the task's name. takeSnapshot fills
 * the model with the project, the task, that context, a snapshot of elements grouped by state
 * name, and byte totals for each state. Any failure while building the model is logged and becomes
 * a flash alert, followed by a redirect to a caller-supplied local path or to the owned-projects
 * list.
 */
package co.melnoria.plantview.local.web.controller.storage;

import co.melnoria.components.annotations.web.WebController;
import co.melnoria.plantview.local.components.ProjectMerged;
import co.melnoria.plantview.local.components.service.ProjectService;
import co.melnoria.plantview.local.components.service.SettingsService;
import co.melnoria.plantview.local.components.service.StorageConsoleService;
import co.melnoria.plantview.local.components.service.StorageDownloadService;
import co.melnoria.plantview.local.components.service.StorageElementUtils;
import co.melnoria.plantview.local.components.service.StorageUploadService;
import co.melnoria.plantview.local.components.storage.domain.StorageTaskElement;
import co.melnoria.plantview.local.components.storage.engine.StorageContext;
import co.melnoria.plantview.local.i18n.LocalMessages;
import co.melnoria.plantview.local.web.handler.PartitionKeyHandlerMethodArgumentResolver.PartitionKey;
import co.melnoria.plantview.taglibs.smartadmin.tags.general.AlertTag.AlertMessageFactory;
import co.melnoria.tasks.domain.Task;
import co.melnoria.tasks.domain.util.TaskElement;
import co.melnoria.tasks.domain.util.TaskElementSnapshot;
import co.melnoria.tasks.service.TaskService;

import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.function.Function;
import java.util.stream.Collectors;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.web.bind.annotation.PathVariable;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestParam;
import org.springframework.web.servlet.mvc.support.RedirectAttributes;

@WebController
@RequestMapping("storage/console")
public class StorageConsoleController {
    /**
     * Used only for the failure in controlPanel, where the full stack trace is written before the
     * user sees a generic message.
     */
    private static final Logger logger = LoggerFactory.getLogger(StorageConsoleController.class);

    @Autowired
    private TaskService taskService;

    @Autowired
    private StorageConsoleService storageConsoleService;

    @Autowired
    private StorageDownloadService downloadService;

    @Autowired
    private StorageUploadService uploadService;

    @Autowired
    private ProjectService projectService;

    @Autowired
    private SettingsService settingsService;

    @Autowired
    private LocalMessages messages;

    @RequestMapping("{projectId}/{taskId}")
    public String controlPanel(Map<String, Object> model,
                               @PathVariable String projectId,
                               @PathVariable String taskId,
                               @RequestParam Optional<String> returnTo,
                               RedirectAttributes redirectAttributes,
                               @PartitionKey String partitionKey) {

        // Simple storage mode has no console, so the request leaves before any project or task
        // lookup is done.
        if (settingsService.isSimpleStorage(partitionKey))
            return "redirect:/projects/list_owned";

        // The returned project is not used here; takeSnapshot later reads the project again
        // through projectMergedFromCache.
        projectService.projectMergedDetailSyncedTasks(partitionKey, projectId);
        boolean error = false;
        // Catching Throwable means any exception or error while building the model ends in a
        // redirect with a danger alert rather than a failed render.
        try {
            takeSnapshot(model, projectId, taskId, partitionKey);
        } catch (Throwable t) {
            error = true;
            logger.error("storage console", t);
            redirectAttributes.addFlashAttribute("alert_message",
                                                 AlertMessageFactory.danger(messages.projectIOGenericException()));
        }
        if (error)
            return "redirect:" + returnTo.filter(StorageConsoleController::isLocalPath).orElse("/projects/list_owned");

        return "storage_console";
    }

    /**
     * Accepts only targets that start with exactly one "/" not followed by a backslash. Browsers
     * read "//host" and "/\host" as references to another host, so both are rejected.
     */
    private static boolean isLocalPath(String target) {
        return target.startsWith("/") && !target.startsWith("//") && !target.startsWith("/\\");
    }

    /**
     * Protected so that subclasses can reuse or replace how the model is built. Any exception
     * thrown here propagates to the catch in controlPanel.
     */
    protected void takeSnapshot(Map<String, Object> model, String projectId, String taskId, String partitionKey) {
        ProjectMerged projectMerged = projectService.projectMergedFromCache(partitionKey, projectId);
        StorageContext context = null;
        Task task = taskService.selectProjectTask(partitionKey, projectId, taskId);
        // A switch on a null name throws NullPointerException. A name other than RETRIEVE or STORE
        // leaves context null and records no last task, but the snapshot and size map are still
        // built.
        switch (task.getName()) {
            case "RETRIEVE":
                projectMerged.lastDownloadTask(task);
                context = downloadService.getContext(partitionKey, taskId);
                break;
            case "STORE":
                projectMerged.lastUploadTask(task);
                context = uploadService.getContext(partitionKey, taskId);
                break;
        }
        // The snapshot is expected to be keyed by TaskElement.State names, because computeSizeMap
        // looks entries up with Enum::name.
        Map<String, List<TaskElementSnapshot<StorageTaskElement>>> snapshot = storageConsoleService.snapshot(partitionKey, projectId, task);
        model.put("project", projectMerged.cloud());
        model.put("merged", projectMerged);
        model.put("task", task);
        model.put("context", context);
        model.put("snapshot", snapshot);
        model.put("sizeMap", computeSizeMap(task.getName(), snapshot));
    }

    /**
     * Builds one entry for each TaskElement.State name. Keys cannot collide because enum constant
     * names are distinct. A state missing from the snapshot passes null to the size utility.
     */
    private Map<String, Long> computeSizeMap(String taskName, Map<String, List<TaskElementSnapshot<StorageTaskElement>>> snapshot) {
        return Arrays.asList(TaskElement.State.values())
                .stream()
                .map(Enum::name)
                .collect(Collectors.toMap(Function.identity(),
                                          state -> {
                                              // Stays 0 for any task name other than RETRIEVE or
                                              // STORE, so every state still appears in the map.
                                              long size = 0;
                                              switch (taskName) {
                                                  case "RETRIEVE":
                                                      // Download tasks are sized from their task elements,
                                                      // while uploads (below) are sized from bucket
                                                      // elements.
                                                      size = StorageElementUtils.computeSnapshotTaskElementSize(snapshot.get(state));
                                                      break;
                                                  case "STORE":
                                                      size = StorageElementUtils.computeSnapshotBucketElementSize(snapshot.get(state));
                                                      break;
                                              }
                                              return size;
                                          }));
    }

}
