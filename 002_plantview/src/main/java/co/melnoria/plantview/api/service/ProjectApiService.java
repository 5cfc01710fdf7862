/*
 * Coordinates project operations between the remote projects API, the local project store and a
 * per-account cache of merged project views. Remote work goes through call. Creation and
 * cross-server connection require a private server, and updates require canUpdateProject. cache
 * fetches the remote project, synchronizes an existing local copy from it, builds a merged view
 * for the current mode and stores it. delete and the update checks later read that view.
 */
package co.melnoria.plantview.api.service;

import co.melnoria.components.structure.map.Maps;
import co.melnoria.components.web.util.PropertyUtil;
import co.melnoria.plantview.api.client.projects.ProjectApiClient;
import co.melnoria.plantview.local.components.ProjectMerged;
import co.melnoria.plantview.local.components.domain.Identity;
import co.melnoria.plantview.local.components.exceptions.ProjectNotFoundException;
import co.melnoria.plantview.local.components.io.autodesk.RecapWindowRegistry;
import co.melnoria.plantview.local.components.online.BotConfigurationContextFactory;
import co.melnoria.plantview.local.components.service.ProjectService;
import co.melnoria.plantview.local.components.service.ServerModeInfoService;
import co.melnoria.plantview.local.components.session.LocalProjectCache;
import co.melnoria.plantview.local.online.ServerMode;
import co.melnoria.plantview.local.online.ServerModeContextHolder;
import co.melnoria.plantview.local.security.UserPrincipal;
import co.melnoria.projects.api.domain.CrossServerConnectionForm;
import co.melnoria.projects.api.domain.ProjectEditorChecks;
import co.melnoria.projects.api.domain.ProjectForm;
import co.melnoria.projects.domain.Project;
import co.melnoria.projects.domain.ProjectOwned;
import co.melnoria.tasks.domain.Task;
import co.melnoria.tasks.service.TaskService;

import java.util.Collections;
import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;
import org.springframework.transaction.annotation.Transactional;

@Service
public class ProjectApiService extends AbstractApiService {

	private static final Logger logger = LoggerFactory.getLogger(ProjectApiService.class);

	@Autowired
	private ProjectApiClient client;

	@Autowired
	private ProjectService projectService;

	@Autowired
	private TaskService taskService;

	@Autowired
	private LocalProjectCache localProjectCache;

	@Autowired
	private ServerModeInfoService modeInfoService;

	@Autowired
	private BotConfigurationContextFactory botConfiguration;

	/**
	 * Request body for delete. Setting deletePath also removes the project's local path.
	 */
	static public class DeleteForm {

		String projectId;
		boolean deletePath;

		public String getProjectId() {
			return projectId;
		}

		public void setProjectId(String projectId) {
			this.projectId = projectId;
		}

		public boolean isDeletePath() {
			return deletePath;
		}

		public void setDeletePath(boolean deletePath) {
			this.deletePath = deletePath;
		}

		@Override
		public String toString() {
			return "DeleteForm [" + (projectId != null ? "projectId=" + projectId + ", " : "") + "deletePath="
					+ deletePath + "]";
		}

	}

	public ProjectEditorChecks getEditorChecks(UserPrincipal userPrincipal) {
		return getEditorChecks(userPrincipal, null);
	}

	public ProjectEditorChecks getEditorChecks(UserPrincipal userPrincipal, String projectId) {

		return call("project editor checks",
				() -> client.getProjectEditorChecks(userPrincipal.getAccountId(), projectId));
	}

	public Project save(UserPrincipal userPrincipal, ProjectForm projectForm) {

		Project saved = null;

		// Trimmed first so that, on creation, the folder default uses the trimmed name.
		projectForm.setName(projectForm.getName().trim());

		PropertyUtil.defaultIfNullOrEmpty(projectForm, "location.alt", 0d);

		// A null id means creation, which is allowed only on a private server and sets the company
		// as both creator and owner. Any other id is an update, gated by canUpdateProject.
		if (projectForm.getId() == null) {

			if (notServerPrivate()) {

				throw new ApiServiceAccessDeniedException(messages.securityNotAllowed());
			}

			// With no folder given, the folder falls back to the trimmed name, so a name of "
			// Plant A " gives the folder "Plant A".
			PropertyUtil.defaultIfNullOrEmpty(projectForm, "folder", projectForm.getName());
			projectForm.setCreatorId(userPrincipal.getCompanyId());
			projectForm.setOwnerId(userPrincipal.getCompanyId());

			saved = call("create project", () -> client.createProject(userPrincipal.getAccountId(), projectForm));

		} else {

			if (cannotUpdateProject(userPrincipal, projectForm.getId())) {
				throw new ApiServiceAccessDeniedException(messages.securityNotAllowed());
			}

			saved = call("update project", () -> client.updateProject(userPrincipal.getAccountId(), projectForm));
		}

		return saved;
	}

	/**
	 * The remote project is fetched first, and a local copy already listed for this identity is
	 * synchronized from it. In online mode the view is merged with the bot's local copy, unless
	 * the identity is the bot itself. The bot, like every identity outside online mode, gets the
	 * workspace view.
	 */
	@Transactional
	public ProjectMerged cache(Identity identity, String projectId) {

		ServerMode serverMode = ServerModeContextHolder.getServerMode();

		ProjectOwned cloudProject = //
				call("remote project owned", () -> client.getProjectOwned(identity.getAccountId(), projectId));

		Map<String, Boolean> localIds = projectService.listLocalProjectIdByOwnerIdentity(identity);

		if (localIds.containsKey(cloudProject.getId())) {

			projectService.synchronizeLocalProject(identity.getAccountId(), cloudProject);
		}

		ProjectMerged merged = null;

		if (modeInfoService.isOnlineMode()) {

			String botAccountId = botConfiguration.getBotAccountId().get();
			
			if (identity.getAccountId().equals(botAccountId)) {

				merged = buildWorkspaceProjectMerged(serverMode, identity, cloudProject);
				
			} else {

				merged = buildOnlineProjectMerged(serverMode, botAccountId, identity, cloudProject);
			}

		} else {

			merged = buildWorkspaceProjectMerged(serverMode, identity, cloudProject);
		}

		// Cached before origins are computed, so the computation sees the fresh view alongside the
		// account's other cached projects.
		localProjectCache.putProject(identity.getAccountId(), merged);

		if (modeInfoService.notOnlineMode()) {

			projectService.computeOriginOfProjects(localProjectCache.getProjects(identity.getAccountId()));
		}

		return merged;
	}

	/**
	 * Requires the bot's local copy and fails with projectLocalNotFound without it. Outside demo
	 * mode the admin view is the remote project. A user's own copy is kept only while the admin
	 * view assigns the user as writer. Without such a copy, the bot copy takes the admin shares
	 * and writers.
	 */
	@Transactional
	private ProjectMerged buildOnlineProjectMerged(//
			ServerMode serverMode, String botAccountId, Identity identity, ProjectOwned cloudProject) {

		ProjectOwned botProject = projectService.selectLocalProjectOwned(botAccountId, cloudProject.getId());

		if (botProject == null) {

			throw new ApiServiceException(messages.projectLocalNotFound());
		}

		ProjectOwned adminProject = null;

		if (serverMode.notDemoMode()) {

			adminProject = cloudProject;

		} else {

			// In demo mode the bot project stands in for the admin project.

			adminProject = botProject;
		}

		// The user's own local copy of the project, used for editing.

		ProjectOwned userEditedProject = //
				projectService.selectLocalProjectOwned(identity.getAccountId(), cloudProject.getId());

		// The edit rights may have been withdrawn. So, we cleanup,
		// destroying the user's copy.

		if (userEditedProject != null && adminProject.writerAdapter().notAssignedTo(identity.getAccountId())) {

			projectService.deleteProject(identity.getAccountId(), userEditedProject.getId());

			logger.info("The copy of the project '{}'@{} owned by '{}'@{} deleted due to edit revocation",
					userEditedProject.getName(), userEditedProject.getId(), identity.getUsername(),
					identity.getAccountId());

			// Cleared so that the step below copies the admin shares and writers onto the bot
			// copy.
			userEditedProject = null;
		}

		if (userEditedProject == null) {

			// No editing rights or no copy existing for
			// editing, we use the admin technical properties.

			botProject.setShares(adminProject.getShares());
			botProject.setWriters(adminProject.getWriters());
		}

		ProjectMerged merged = //
				ProjectMerged.forOnlineMode(serverMode, adminProject, botProject, userEditedProject, identity, botAccountId);

		return merged;
	}

	/**
	 * Merges the remote project with the identity's own local copy, which may be null. Converter
	 * abilities and the last monitored tasks are looked up only outside online mode. Online, both
	 * abilities stay false and the task map stays empty, so every task argument is null.
	 */
	@Transactional
	private ProjectMerged buildWorkspaceProjectMerged(ServerMode serverMode, Identity identity, ProjectOwned cloudProject) {

		ProjectOwned localProject = projectService.selectLocalProjectOwned(identity.getAccountId(), cloudProject.getId());

		boolean canUseRecapConverter = false;
		boolean canUseE57PvzCompressor = false;

		Map<String, Task> tasks = Collections.emptyMap();

		if (modeInfoService.notOnlineMode()) {

			// The converter needs both its role and a positive registry check, while the
			// compressor needs only its role.
			canUseRecapConverter = identity.hasRole("ROLE_AUTODESK_RECAP_CONVERTER") && RecapWindowRegistry.existsRecap();
			canUseE57PvzCompressor = identity.hasRole("ROLE_PROJECT_SCAN_MODULE");

			tasks = taskService.mapLastProjectTaskByName(identity.getAccountId(), cloudProject.getId(),
					ProjectService.MONITORED_TASK_NAMES);
		}

		// Tasks missing from the map give null arguments. The transfer tasks are passed as a
		// sub-map keyed RETRIEVE and STORE.
		ProjectMerged merged = new ProjectMerged(//
				serverMode, true, cloudProject, localProject, tasks.get("ANALYZER"), null,
				Maps.subMap(tasks, "RETRIEVE", "STORE"), tasks.get("PRJCLEANER"), tasks.get("RECAPCONV"), tasks.get("E57PVZ"), identity, false,
				canUseRecapConverter, canUseE57PvzCompressor);

		return merged;
	}

	/**
	 * The project must be in this account's cache. The remote delete runs first, so a failed
	 * remote call leaves the local record and the cache untouched. The local record, the path if
	 * requested and the cache entry are then removed, and the merged view's local project is
	 * returned.
	 */
	@Transactional
	public Project delete(UserPrincipal userPrincipal, DeleteForm deleteForm) {

		ProjectMerged merged = localProjectCache.getProjectSafe(userPrincipal.getAccountId(), deleteForm.getProjectId());

		if (merged == null) {
			throw new ProjectNotFoundException(messages.projectLocalNotFound());
		}

		call("delete project", () -> client.deleteProject(userPrincipal.getAccountId(), deleteForm.getProjectId()));

		projectService.deleteProject(userPrincipal.getAccountId(), deleteForm.getProjectId());

		if (deleteForm.isDeletePath()) {

			// Uses the view captured before the local record was deleted to find the path.
			projectService.deleteProjectPath(merged.local(), merged.localPath());
		}

		localProjectCache.removeProject(userPrincipal.getAccountId(), deleteForm.getProjectId());

		return merged.local();
	}

	public Project crossServerConnection(UserPrincipal userPrincipal, CrossServerConnectionForm crossServerConnection) {

		Project connected = null;

		if (notServerPrivate()) {

			throw new ApiServiceAccessDeniedException(messages.securityNotAllowed());
		}

		connected = //
				call("cross server connection", () -> client.crossServerConnection(userPrincipal.getAccountId(), crossServerConnection));

		return connected;
	}

	public boolean cannotUpdateProject(UserPrincipal userPrincipal, String projectId) {
		return !canUpdateProject(userPrincipal, projectId);
	}

	public boolean canUpdateProject(UserPrincipal userPrincipal, String projectId) {

		ProjectMerged merged = localProjectCache.getProject(userPrincipal.getAccountId(), projectId);
		return canUpdateProject(merged);
	}

	/**
	 * Requires all three conditions: owned by the current account, complete edit rights and a
	 * private server. merged must not be null.
	 */
	public boolean canUpdateProject(ProjectMerged merged) {

		if (merged.isOwnedByCurrentAccount()//
				&& merged.canEditComplete()//
				&& !notServerPrivate()//
		) {

			return true;
		}

		return false;
	}

	@Override
	protected Logger getLogger() {
		return logger;
	}
}
