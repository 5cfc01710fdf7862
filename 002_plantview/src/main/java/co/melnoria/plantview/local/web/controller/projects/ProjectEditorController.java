/*
 * Prepares the project editor page, either for a new project or for an existing one. Both handlers
 * ask the project API service for ProjectEditorChecks and put them into the model together with a
 * projectForm. An ApiServiceException becomes a danger flash alert and a redirect to the
 * owned-project list. create is refused outside private server mode, and edit is refused when the
 * API says the user cannot update that project.
 */
package co.melnoria.plantview.local.web.controller.projects;

import co.melnoria.components.annotations.web.WebController;
import co.melnoria.plantview.api.service.ApiServiceException;
import co.melnoria.plantview.api.service.ProjectApiService;
import co.melnoria.plantview.local.components.ProjectMerged;
import co.melnoria.plantview.local.components.session.LocalProjectCache;
import co.melnoria.plantview.local.i18n.LocalMessages;
import co.melnoria.plantview.local.security.UserPrincipal;
import co.melnoria.plantview.taglibs.smartadmin.tags.general.AlertTag;
import co.melnoria.projects.api.domain.ProjectEditorChecks;
import co.melnoria.projects.domain.Project;

import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.security.core.annotation.AuthenticationPrincipal;
import org.springframework.web.bind.annotation.GetMapping;
import org.springframework.web.bind.annotation.PathVariable;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.servlet.mvc.support.RedirectAttributes;

/**
 * Project editor controller.
 *
 */
@WebController
@RequestMapping("projects/editor")
public class ProjectEditorController {

	/** log */
	private final static Logger logger = LoggerFactory.getLogger(ProjectEditorController.class);

	@Autowired
	private LocalProjectCache localProjectCache;
	@Autowired
	private ProjectApiService apiService;
	@Autowired
	private LocalMessages messages;

	/**
	 * View name and redirect targets that the handlers return as their result strings.
	 */
	static final String
			URL_PROJECT_LIST = "redirect:/projects/list_owned",
			URL_ACCESS_DENIED = "redirect:/errors/errorAccessDenied",
			URL_PROJECT_EDITOR = "redirect:/projects/editor/",
			PAGE_EDITOR = "project_editor";

	/**
	 * Even in private server mode, the editor checks must allow project creation; otherwise the
	 * user is sent back to the list with a not-allowed warning.
	 */
	@GetMapping("create")
	public String create(Map<String, Object> model,
			RedirectAttributes redirectAttributes,
			@AuthenticationPrincipal UserPrincipal userPrincipal) {
		if (apiService.notServerPrivate()) {
			return URL_ACCESS_DENIED;
		}
		String page = PAGE_EDITOR;
		try {
			ProjectEditorChecks editorChecks = apiService.getEditorChecks(userPrincipal);
			if (editorChecks.isCreateProject()) {
				model.put("editorChecks", editorChecks);
				// computeIfAbsent keeps a projectForm already in the model, such as one carried
				// over as a flash attribute after a redirect. Only when none is present does it
				// build an empty project.
				model.computeIfAbsent("projectForm", k -> emptyProject());

			} else {
				redirectAttributes.addFlashAttribute("alert_message",
						AlertTag.AlertMessageFactory.warning(messages.securityNotAllowed()));
				page = URL_PROJECT_LIST;
			}
		} catch (ApiServiceException error) {
			logger.error("prepare project creation: {}", error.getMessage());
			redirectAttributes.addFlashAttribute("alert_message",
					AlertTag.AlertMessageFactory.danger(error.getMessage()));
			page = URL_PROJECT_LIST;
		}
		return page;
	}

	@GetMapping("{projectId}")
	public String edit(@PathVariable String projectId,
			Map<String, Object> model,
			RedirectAttributes redirectAttributes,
			@AuthenticationPrincipal UserPrincipal userPrincipal) {
		// The merged project is read from the local cache before the permission check. Its
		// project() seeds projectForm and its local() fills the project attribute, so it must not
		// be null.
		ProjectMerged merged = localProjectCache.getProject(userPrincipal.getAccountId(),
				projectId);
		if (apiService.cannotUpdateProject(userPrincipal, projectId)) {
			return URL_ACCESS_DENIED;
		}
		String page = PAGE_EDITOR;
		try {
			ProjectEditorChecks editorChecks = apiService.getEditorChecks(userPrincipal, projectId);
			model.put("editorChecks", editorChecks);
			model.computeIfAbsent("projectForm", k -> merged.project());
			model.put("merged", merged);
			model.put("project", merged.local());
		} catch (ApiServiceException error) {
			logger.error("prepare project edit: {}", error.getMessage());
			redirectAttributes.addFlashAttribute("alert_message",
					AlertTag.AlertMessageFactory.danger(error.getMessage()));
			page = URL_PROJECT_LIST;
		}
		return page;
	}

	/**
	 * A new project starts with an altitude of 0.0, which relies on new Project() giving a
	 * non-null location.
	 */
	private Project emptyProject() {
		Project project = new Project();
		project.getLocation().setAlt(0.0);
		return project;
	}

}
