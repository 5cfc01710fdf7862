/*
 * Opens the slider view for one bucket element of a project, after the same read-access check the
 * panorama viewer uses. When origin is HS, originPayload is used as a hotspot id and that hotspot
 * is added to the model; for any other origin the payload is ignored. The merged project and its
 * local project are always put into the model.
 */
package co.melnoria.plantview.local.web.controller.reader;

import co.melnoria.components.annotations.web.WebController;
import co.melnoria.plantview.local.components.ProjectMerged;
import co.melnoria.plantview.local.components.exceptions.ProjectNotAvailableOnlineException;
import co.melnoria.plantview.local.components.service.ProjectElementService;
import co.melnoria.plantview.local.components.service.ProjectService;
import co.melnoria.plantview.local.components.service.ServerModeInfoService;
import co.melnoria.plantview.local.components.service.SliderService;
import co.melnoria.plantview.local.i18n.LocalMessages;
import co.melnoria.plantview.local.web.handler.PartitionKeyHandlerMethodArgumentResolver;
import co.melnoria.plantview.taglibs.smartadmin.tags.general.AlertTag;
import co.melnoria.projects.domain.ProjectHotspot;

import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.web.bind.annotation.PathVariable;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestParam;
import org.springframework.web.servlet.mvc.support.RedirectAttributes;

@WebController
@RequestMapping("slider")
public class SliderController {

	protected static final Logger logger = LoggerFactory.getLogger(ZoomifyController.class);

	@Autowired
	private ProjectService projectService;
	@Autowired
	private ProjectElementService elementService;
	@Autowired
	private ServerModeInfoService modeInfoService;

	@Autowired
	private LocalMessages messages;

	/**
	 * origin and originPayload are required request parameters, so a request missing either one is
	 * rejected before this method runs; origin must name a SliderService.Origin constant.
	 */
	@RequestMapping({ "{projectId}/{bucketHash:.+}/{hash:.+}" })
	public String slider(@PartitionKeyHandlerMethodArgumentResolver.PartitionKey String partitionKey, Map<String, Object> model, 
			RedirectAttributes redirectAttributes,
			@PathVariable String projectId,
			@PathVariable String bucketHash,
			@PathVariable String hash,
			@RequestParam SliderService.Origin origin,
			@RequestParam String originPayload) {
		ProjectMerged merged = projectService.projectMergedFromCache(partitionKey, projectId);
		// A locked, path-only project goes back to the owned list with a warning. Otherwise, in
		// online mode an unreadable project raises ProjectNotAvailableOnlineException, and offline
		// the user is sent to the access-denied page.
		if (merged.canNotRead()) {
			if (merged.canChangePathOnly()) {
				redirectAttributes.addFlashAttribute("alert_message", AlertTag.AlertMessageFactory.warning(messages.projectPlayerLocked(merged.getName())));
				return "redirect:/projects/list_owned";
			}

			if (modeInfoService.isOnlineMode()) {
				throw new ProjectNotAvailableOnlineException(merged);
			}
			return "redirect:/errors/errorAccessDenied";
		}

		// The hotspot id is built from the path's projectId and originPayload; for any other
		// origin the model has no "hotspot" entry.
		if (SliderService.Origin.HS.equals(origin)) {
			ProjectHotspot hotspot = elementService.selectBasicHotspot(merged, ProjectHotspot.ProjectHotspotId.with(projectId, originPayload));
			model.put("hotspot", hotspot);
		}
		
		model.put("merged", merged);
		model.put("project", merged.local());
		return "slider";
	}
}
