/*
 * Opens the pannellum view for one bucket element of a project. The cached merged project is
 * checked first for read access, then the element is checked to exist. Only after both checks pass
 * are the merged project and its local project put into the model.
 */
package co.melnoria.plantview.local.web.controller.reader;

import co.melnoria.components.annotations.web.WebController;
import co.melnoria.plantview.local.components.ProjectMerged;
import co.melnoria.plantview.local.components.exceptions.BucketElementNotFoundException;
import co.melnoria.plantview.local.components.exceptions.ProjectNotAvailableOnlineException;
import co.melnoria.plantview.local.components.service.ProjectElementService;
import co.melnoria.plantview.local.components.service.ProjectService;
import co.melnoria.plantview.local.components.service.ServerModeInfoService;
import co.melnoria.plantview.local.i18n.LocalMessages;
import co.melnoria.plantview.local.web.handler.PartitionKeyHandlerMethodArgumentResolver;
import co.melnoria.plantview.taglibs.smartadmin.tags.general.AlertTag;
import co.melnoria.projects.domain.Project;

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
@RequestMapping("panorama")
public class PanoramaController {

	protected static final Logger logger = LoggerFactory.getLogger(PanoramaController.class);

	@Autowired
	private ProjectService projectService;
	@Autowired
	private ProjectElementService elementService;
	@Autowired
	private ServerModeInfoService modeInfoService;

	@Autowired
	private LocalMessages messages;

	/**
	 * The ".+" patterns let bucketHash and hash keep dots, which plain path variables could lose
	 * to Spring's suffix handling.
	 */
	@RequestMapping({ "{projectId}/{bucketHash:.+}/{hash:.+}" })
	public String pannellum(@PartitionKeyHandlerMethodArgumentResolver.PartitionKey String partitionKey, Map<String, Object> model,
			RedirectAttributes redirectAttributes,
			@PathVariable String projectId,
			@PathVariable String bucketHash,
			@PathVariable String hash,
			@RequestParam Optional<String> nodeId,
			@RequestParam Optional<String> parentId) {
		ProjectMerged merged = projectService.projectMergedFromCache(partitionKey, projectId);
		// An unreadable project is handled in this order. A project limited to path changes gets a
		// locked warning and the owned list. Otherwise, online mode raises
		// ProjectNotAvailableOnlineException, and offline mode redirects to the access-denied
		// page.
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

		// controllo esistenza
		if (!elementService.existsBucketElement(merged, bucketHash, hash)) {
			throw new BucketElementNotFoundException(merged, bucketHash, hash);
		}

		Project project = merged.local();
		model.put("merged", merged);
		model.put("project", project);

		return "pannellum";
	}
}
