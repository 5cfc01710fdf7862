/*
 * Serves the upload and download manager pages of a project. Both handlers follow the same order
 * of checks. First, missing permission sends the user to access denied. Next, a locked project is
 * sent back to the owned-projects list with a warning, and simple storage mode also goes back to
 * that list. Only then does the handler cache the project's storage elements and add the project
 * and its last STORE or RETRIEVE task to the model. Failures during that caching are mapped by
 * type to flash alerts and a redirect to the list. The upload handler fetches the project with
 * synced tasks, while the download handler reads it through projectMergedFromCache.
 */
package co.melnoria.plantview.local.web.controller.storage;

import co.melnoria.components.annotations.web.WebController;
import co.melnoria.plantview.api.client.network.NetworkAccessException;
import co.melnoria.plantview.local.components.ProjectMerged;
import co.melnoria.plantview.local.components.exceptions.ProjectException;
import co.melnoria.plantview.local.components.service.ProjectService;
import co.melnoria.plantview.local.components.service.SettingsService;
import co.melnoria.plantview.local.components.service.StorageProjectService;
import co.melnoria.plantview.local.i18n.LocalMessages;
import co.melnoria.plantview.local.util.Utils;
import co.melnoria.plantview.local.web.handler.PartitionKeyHandlerMethodArgumentResolver.PartitionKey;
import co.melnoria.plantview.taglibs.smartadmin.tags.general.AlertTag.AlertMessageFactory;
import co.melnoria.tasks.domain.Task;
import co.melnoria.tasks.domain.util.TaskElement;
import co.melnoria.tasks.service.TaskService;

import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.web.bind.annotation.PathVariable;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.client.ResourceAccessException;
import org.springframework.web.servlet.mvc.support.RedirectAttributes;

@WebController
@RequestMapping("storage")
public class StorageController {
    private static final Logger logger = LoggerFactory.getLogger(StorageController.class);

    @Autowired
    private TaskService taskService;

    @Autowired
    private StorageProjectService storageProjectService;

    @Autowired
    private ProjectService projectService;

    @Autowired
    private SettingsService settingsService;

    @Autowired
    private LocalMessages messages;

    /**
     * Writes the flags that decide whether a project may be processed, prefixed by dir ("=upload="
     * or "=download="), so a refused request can be explained from the log.
     */
    protected void printProjectMergedFlags(ProjectMerged projectMerged, String dir) {
        logger.warn(dir + " Project " + projectMerged.getId() + "." + projectMerged.getName() + " cannot be processed, " +
                            "canBeUpload=" + projectMerged.canStorageUpload() + ", " +
                            "canBeDownload=" + projectMerged.canStorageDownload() + ", " +
                            "isAnalyzing=" + projectMerged.isAnalyzing() + ", " +
                            "isStorageWorking=" + projectMerged.isStorageWorking());
    }

    /**
     * A missing upload permission is reported as access denied, while a temporary lock is reported
     * as a warning. This keeps "not allowed" distinct from "not now".
     */
    @RequestMapping("upload/{projectId}")
    public String uploadManager(Map<String, Object> model,
                                @PathVariable String projectId,
                                RedirectAttributes redirectAttributes,
                                @PartitionKey String partitionKey) {


        ProjectMerged projectMerged = projectService.projectMergedDetailSyncedTasks(partitionKey, projectId);

        if (!projectMerged.canStorageUpload())
            return "redirect:/errors/errorAccessDenied";

        // The project is usable only when all three blocking flags are false. For example,
        // canNotStorageUpload=false, isAnalyzing=false and isStorageWorking=true gives
        // notLocked=false, which leads to the locked warning.
        boolean notLocked = !projectMerged.canNotStorageUpload() && !projectMerged.isAnalyzing() && !projectMerged.isStorageWorking();

        if (!notLocked) {
            // An alert already in the model, such as a flash attribute carried over by Spring from
            // an earlier redirect, is only logged. The new warning is then flashed for the next
            // page.
            if (model.containsKey("alert_message")) {
                logger.warn("Existing message=" + model.get("alert_message"));
            }
            printProjectMergedFlags(projectMerged, "=upload=");
            redirectAttributes.addFlashAttribute("alert_message",
                                                 AlertMessageFactory.warning(messages.storageProjectUploadLocked(projectMerged.getName())));
            return "redirect:/projects/list_owned";
        }

        // This check comes after the lock check, so a locked project gets the lock warning even in
        // simple storage mode.
        if (settingsService.isSimpleStorage(partitionKey))
            return "redirect:/projects/list_owned";

        // Each catch below sets error instead of returning directly, so there is a single redirect
        // point after the try block.
        boolean error = false;
        try {
            // Caching runs before the last task is read or anything is put in the model, so a
            // failure here leaves the model without project data.
            storageProjectService.cacheStorageProjectElements(partitionKey, projectId);
            Task lastUpload = taskService.lastProjectTaskByName(partitionKey, projectMerged.getId(), "STORE");
            model.put("project", projectMerged.cloud());
            model.put("merged", projectMerged);
            model.put("lastUpload", lastUpload);
        } catch (ProjectException x) {
            error = true;
            // Turning the exception into a user message is left to Utils, which receives
            // redirectAttributes to add the alert itself.
            Utils.decodeProjectExceptionMessage(messages, projectMerged, redirectAttributes, x);
        } catch (NetworkAccessException x) {
            error = true;
            // The exception's own message is shown when it has one. Otherwise the generic network
            // text is used.
            redirectAttributes.addFlashAttribute("alert_message",
                                                 AlertMessageFactory.danger(x.getMessage() == null
                                                                                    ? messages.projectNetworkGenericException()
                                                                                    : x.getMessage()));
        } catch (ResourceAccessException x) {
            error = true;
            redirectAttributes.addFlashAttribute("alert_message",
                                                 AlertMessageFactory.danger(messages.projectNetworkGenericException()));
        } catch (Throwable t) {
            // This is the only branch that logs. The specific network and project failures above
            // become alerts without a stack trace.
            error = true;
            logger.error("upload manager", t);
            redirectAttributes.addFlashAttribute("alert_message",
                                                 AlertMessageFactory.danger(messages.projectIOGenericException()));
        }
        if (error)
            return "redirect:/projects/list_owned";

        // Added only on success, for the view that styles elements by their state.
        model.put("elementStateClassMap", TaskElement.elementStateClassMap);
        return "storage_upload_manager";
    }

    @RequestMapping("download/{projectId}")
    public String downloadManager(Map<String, Object> model,
                                  @PathVariable String projectId,
                                  RedirectAttributes redirectAttributes,
                                  @PartitionKey String partitionKey) {

        // Unlike uploadManager, this reads the project through projectMergedFromCache rather than
        // projectMergedDetailSyncedTasks.
        ProjectMerged projectMerged = projectService.projectMergedFromCache(partitionKey, projectId);

        if (!projectMerged.canStorageDownload())
            return "redirect:/errors/errorAccessDenied";

        // Same three-flag lock rule as uploads, but checked with canNotStorageDownload. Any one of
        // the flags being true blocks the page.
        boolean notLocked = !projectMerged.canNotStorageDownload() && !projectMerged.isAnalyzing() && !projectMerged.isStorageWorking();
        if (!notLocked) {
            if (model.containsKey("alert_message")) {
                logger.warn("Existing message=" + model.get("alert_message"));
            }
            printProjectMergedFlags(projectMerged, "=download=");
            redirectAttributes.addFlashAttribute("alert_message",
                                                 AlertMessageFactory.warning(messages.storageProjectDownloadLocked(projectMerged.getName())));
            return "redirect:/projects/list_owned";
        }

        if (settingsService.isSimpleStorage(partitionKey))
            return "redirect:/projects/list_owned";

        boolean error = false;
        try {
            // The caching step and the error handling below match the upload handler, so both
            // pages fail the same way for the same exception type.
            storageProjectService.cacheStorageProjectElements(partitionKey, projectId);
            Task lastDownload = taskService.lastProjectTaskByName(partitionKey, projectMerged.getId(), "RETRIEVE");
            model.put("project", projectMerged.cloud());
            model.put("merged", projectMerged);
            model.put("lastDownload", lastDownload);
        } catch (ProjectException x) {
            error = true;
            Utils.decodeProjectExceptionMessage(messages, projectMerged, redirectAttributes, x);
        } catch (NetworkAccessException x) {
            error = true;
            redirectAttributes.addFlashAttribute("alert_message",
                                                 AlertMessageFactory.danger(x.getMessage() == null
                                                                                    ? messages.projectNetworkGenericException()
                                                                                    : x.getMessage()));
        } catch (ResourceAccessException x) {
            error = true;
            redirectAttributes.addFlashAttribute("alert_message",
                                                 AlertMessageFactory.danger(messages.projectNetworkGenericException()));
        } catch (Throwable t) {
            error = true;
            logger.error("download manager", t);
            redirectAttributes.addFlashAttribute("alert_message",
                                                 AlertMessageFactory.danger(messages.projectIOGenericException()));
        }
        if (error)
            return "redirect:/projects/list_owned";

        model.put("elementStateClassMap", TaskElement.elementStateClassMap);
        return "storage_download_manager";
    }

}
