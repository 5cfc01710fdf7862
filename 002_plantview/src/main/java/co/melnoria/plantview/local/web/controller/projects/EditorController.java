/*
 * Editor pages for one project: the description editor, the hotspot manager and the bucket element
 * manager. Each loads a merged project view, checks its permissions, and then either redirects or
 * fills the model with the merged view and its local project before naming the view. The hotspot
 * and element pages pick the loading call by server mode. In online mode the project comes from
 * the cache; otherwise the synced detail call with tasks is used.
 */
package co.melnoria.plantview.local.web.controller.projects;

import co.melnoria.components.annotations.web.WebController;
import co.melnoria.plantview.local.components.ProjectMerged;
import co.melnoria.plantview.local.components.exceptions.ProjectNotAvailableOnlineException;
import co.melnoria.plantview.local.components.hotspots.service.HotspotSpatialService;
import co.melnoria.plantview.local.components.service.ProjectService;
import co.melnoria.plantview.local.components.service.ServerModeInfoService;
import co.melnoria.plantview.local.i18n.LocalMessages;
import co.melnoria.plantview.local.web.handler.PartitionKeyHandlerMethodArgumentResolver;
import co.melnoria.plantview.taglibs.smartadmin.tags.general.AlertTag;

import java.util.Map;
import java.util.Optional;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.web.bind.annotation.PathVariable;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestParam;
import org.springframework.web.servlet.mvc.support.RedirectAttributes;

@WebController
@RequestMapping("editor")
public class EditorController {

	protected static final Logger logger = LoggerFactory.getLogger(EditorController.class);

	@Autowired
	private ProjectService projectService;
	@Autowired
	private ServerModeInfoService modeInfoService;
	@Autowired
	private HotspotSpatialService spatialService;
	@Autowired
	private LocalMessages messages;


	@RequestMapping("{projectId}/description")
	public String description(Map<String, Object> model,
							  @PartitionKeyHandlerMethodArgumentResolver.PartitionKey String partitionKey,
							  @PathVariable String projectId) {
		// force cache sync
		ProjectMerged projectMerged = projectService.projectMergedDetailSyncedTasks(partitionKey, projectId);
		// The description editor needs complete edit rights; anything less redirects to access
		// denied.
		if (projectMerged.canNotEditComplete()) {
			return "redirect:" + "/errors/errorAccessDenied";
		}

		model.put("merged", projectMerged);
		model.put("project", projectMerged.local());

		return "description_editor";
	}

	@RequestMapping("{projectId}/hotspots")
	public String hotspotsManager(Map<String, Object> model, RedirectAttributes redirectAttributes,
								  @PartitionKeyHandlerMethodArgumentResolver.PartitionKey String partitionKey,
								  @PathVariable String projectId,
								  @RequestParam Optional<String> message) {

		ProjectMerged projectMerged = null;
		if (modeInfoService.isOnlineMode()) {
			// will fire exception if project not found
			projectMerged = projectService.projectMergedFromCache(partitionKey, projectId);
		} else {
			// can throw DENIED exception
			projectMerged = projectService.projectMergedDetailSyncedTasks(partitionKey, projectId);
		}

		// Access is refused only when the user can neither read nor edit, so either right alone
		// opens the manager. Inside, canNotRead is already true, so the inner test turns only on
		// canChangePathOnly. A path-only project gets the locked warning and the owned list, and
		// any other project gets access denied.
		if (projectMerged.canNotRead() && projectMerged.canNotEdit()) {
			if (projectMerged.canNotRead() && projectMerged.canChangePathOnly()) {
				redirectAttributes.addFlashAttribute("alert_message", AlertTag.AlertMessageFactory.warning(messages.projectPlayerLocked(projectMerged.getName())));
				return "redirect:/projects/list_owned";
			} else {
				return "redirect:" + "/errors/errorAccessDenied";
			}
		}

		// The optional query key "error" adds a danger alert and "empty" adds an info alert; any
		// other key adds nothing.
		if (message.isPresent()) {
			String messageKey = message.get();
			switch (messageKey) {
				case "error":
					model.put("alert_message", AlertTag.AlertMessageFactory.danger(messages.projectHotspotExportError()));
					break;
				case "empty":
					model.put("alert_message", AlertTag.AlertMessageFactory.info(messages.projectHotspotExportDataEmpty()));
					break;
			}
		}

		// Alerts go straight into the model here, not into flash attributes, because this request
		// renders a view rather than redirecting.
		model.put("merged", projectMerged);
		model.put("project", projectMerged.local());
		// The hotspot spatial state is loaded for the same partition and project and handed to the
		// view.
		model.put("hotspotSpatialState", spatialService.getHotspotSpatialState(partitionKey, projectId));
		return "hotspot_manager";
	}

	@RequestMapping("{projectId}/elements")
	public String bucketElementManager(@PartitionKeyHandlerMethodArgumentResolver.PartitionKey String partitionKey,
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

		// Unlike the hotspot page, read rights alone decide access here. A path-only project gets
		// the locked warning. Otherwise online mode throws ProjectNotAvailableOnlineException with
		// the project, and offline mode redirects to access denied.
		if (projectMerged.canNotRead()) {
			if (projectMerged.canNotRead() && projectMerged.canChangePathOnly()) {
				redirectAttributes.addFlashAttribute("alert_message", AlertTag.AlertMessageFactory.warning(messages.projectPlayerLocked(projectMerged.getName())));
				return "redirect:/projects/list_owned";
			} else if (modeInfoService.isOnlineMode()) {
				throw new ProjectNotAvailableOnlineException(projectMerged);
			} else {
				return "redirect:" + "/errors/errorAccessDenied";
			}
		}

		model.put("merged", projectMerged);
		model.put("project", projectMerged.local());

		return "bucket_element_manager";
	}

}
