/*
 * Opens the player page for a project. The project is loaded by server mode, from the cache when
 * online or through the synced detail call when offline. The handler then checks read rights and
 * the local path, and a failed check becomes a locked warning, an exception or an access denied
 * redirect.
 */
package co.melnoria.plantview.local.web.controller.projects;

import co.melnoria.components.annotations.web.WebController;
import co.melnoria.plantview.local.components.ProjectMerged;
import co.melnoria.plantview.local.components.exceptions.ProjectNotAvailableOnlineException;
import co.melnoria.plantview.local.components.service.ProjectService;
import co.melnoria.plantview.local.components.service.ServerModeInfoService;
import co.melnoria.plantview.local.i18n.LocalMessages;
import co.melnoria.plantview.local.web.handler.PartitionKeyHandlerMethodArgumentResolver;
import co.melnoria.plantview.taglibs.smartadmin.tags.general.AlertTag;

import java.util.Map;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.web.bind.annotation.PathVariable;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.servlet.mvc.support.RedirectAttributes;

@WebController
@RequestMapping("player")
public class PlayerController {

	@Autowired
	private ProjectService projectService;
	@Autowired
	private ServerModeInfoService modeInfoService;
	@Autowired
	private LocalMessages messages;

	@RequestMapping("{projectId}")
	public String player(@PartitionKeyHandlerMethodArgumentResolver.PartitionKey String partitionKey,
						 Map<String, Object> model, RedirectAttributes redirectAttributes,
						 @PathVariable String projectId) {

		ProjectMerged projectMerged = null;
		if (modeInfoService.isOnlineMode()) {
			// will fire exception if project not found
			projectMerged = projectService.projectMergedFromCache(partitionKey, projectId);
		} else {
			// can throw DENIED exception
			projectMerged = projectService.projectMergedDetailSyncedTasks(partitionKey, projectId);
		}

		// Without read rights, a path-only project is reported as locked and sent to the owned
		// list. Otherwise online mode throws, and offline mode gets access denied.
		if (projectMerged.canNotRead()) {
			if (projectMerged.canChangePathOnly()) {
				redirectAttributes.addFlashAttribute("alert_message", AlertTag.AlertMessageFactory.warning(messages.projectPlayerLocked(projectMerged.getName())));
				return "redirect:/projects/list_owned";
			} else if (modeInfoService.isOnlineMode()) {
				// the project is not in an expected state to start the player
				throw new ProjectNotAvailableOnlineException(projectMerged);
			} else {
				return "redirect:" + "/errors/errorAccessDenied";
			}
		}

		// the project needs a local path to be played
		if (projectMerged.localPath() == null) {
			// A readable project with no local path gets the same locked warning as the path-only
			// case.
			redirectAttributes.addFlashAttribute("alert_message", AlertTag.AlertMessageFactory.warning(messages.projectPlayerLocked(projectMerged.getName())));
			return "redirect:/projects/list_owned";
		}

		// The merged view goes in under "merged" and its local project under "project".
		model.put("merged", projectMerged);
		model.put("project", projectMerged.local());

		return "player";
	}

}
