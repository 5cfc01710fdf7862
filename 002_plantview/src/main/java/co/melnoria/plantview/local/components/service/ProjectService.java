/*
 * Builds each account's project list by merging projects fetched from the cloud endpoint with
 * projects stored in the local database, then stores the result in LocalProjectCache.
 * listProjectOwned drives the flow: it settles connectivity, loads cloud projects, copies them
 * into local tables through temp-table bulk merges, and then picks either the workspace merge
 * (non-online modes and the bot account) or the online merge built around the bot's local copies.
 * The same service deletes and truncates project data across many tables keyed by partition key,
 * and every call made here passes the account id as that key. Several methods read or update the
 * cached merged projects that listProjectOwned stores, so they expect that listing to have run for
 * the account.
 */
package co.melnoria.plantview.local.components.service;

import co.melnoria.components.jdbc.ibatis.LogResultHandler;
import co.melnoria.components.jdbc.statement.BulkStatement;
import co.melnoria.components.rest.ResponeStatus;
import co.melnoria.components.rest.ResponseWrapper;
import co.melnoria.components.string.FormatUtils;
import co.melnoria.components.string.StringComparators;
import co.melnoria.components.structure.DistinctWrapper;
import co.melnoria.components.web.util.PropertyUtil;
import co.melnoria.plantview.api.client.ApiCodeDecoder;
import co.melnoria.plantview.api.client.network.NetworkMonitor;
import co.melnoria.plantview.api.client.network.NetworkStatus;
import co.melnoria.plantview.api.client.network.NetworkStatusContextHolder;
import co.melnoria.plantview.api.client.projects.ProjectEndPointClient;
import co.melnoria.plantview.local.components.ProjectMerged;
import co.melnoria.plantview.local.components.ProjectOwnedLocal;
import co.melnoria.plantview.local.components.domain.DemoIdentity;
import co.melnoria.plantview.local.components.domain.Identity;
import co.melnoria.plantview.local.components.domain.MockIdentity;
import co.melnoria.plantview.local.components.domain.ProjectImport;
import co.melnoria.plantview.local.components.domain.ProjectPath;
import co.melnoria.plantview.local.components.downloadall.domain.DownloadAllTask;
import co.melnoria.plantview.local.components.downloadall.domain.DownloadAllTaskProject;
import co.melnoria.plantview.local.components.downloadall.service.DownloadAllTaskProjectService;
import co.melnoria.plantview.local.components.io.autodesk.RecapWindowRegistry;
import co.melnoria.plantview.local.components.io.service.IOService;
import co.melnoria.plantview.local.components.online.BotConfigurationContextFactory;
import co.melnoria.plantview.local.components.repository.LocalProjectRepository;
import co.melnoria.plantview.local.components.repository.ProjectImportRepository;
import co.melnoria.plantview.local.components.repository.ProjectPathRepository;
import co.melnoria.plantview.local.components.session.LocalProjectCache;
import co.melnoria.plantview.local.i18n.LocalMessages;
import co.melnoria.plantview.local.online.ServerMode;
import co.melnoria.plantview.local.online.ServerModeContextHolder;
import co.melnoria.projects.domain.Project;
import co.melnoria.projects.domain.ProjectAccount;
import co.melnoria.projects.domain.ProjectCompany;
import co.melnoria.projects.domain.ProjectOwned;
import co.melnoria.projects.domain.ProjectShared;
import co.melnoria.projects.domain.ProjectSharedListAdapter;
import co.melnoria.projects.domain.ProjectWriter;
import co.melnoria.projects.domain.ProjectsOwnedListWrapper;
import co.melnoria.projects.repository.ProjectsRepository;
import co.melnoria.projects.sync.ClientProject;
import co.melnoria.tasks.domain.Task;
import co.melnoria.tasks.service.TaskService;

import java.io.IOException;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.Set;
import java.util.function.Function;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import org.apache.ibatis.session.ResultHandler;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.BeansException;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.context.ApplicationContext;
import org.springframework.context.ApplicationContextAware;
import org.springframework.scheduling.annotation.Async;
import org.springframework.stereotype.Service;
import org.springframework.transaction.annotation.Transactional;
import org.springframework.web.servlet.support.ServletUriComponentsBuilder;

/**
 * A Spring singleton whose only mutable field is the application context used by self(). All
 * per-user data lives in the repositories and in LocalProjectCache, not in this object.
 */
@Service
public class ProjectService implements ApplicationContextAware {
    protected static final Logger logger = LoggerFactory.getLogger(ProjectService.class);
    /**
     * These are the task names projectMergedDetailSyncedTasks requests in a single call. A name it
     * reads back that is missing here comes back as null. Arrays.asList returns a fixed-size list,
     * so adding a name at runtime throws UnsupportedOperationException.
     */
    public static final List<String> MONITORED_TASK_NAMES = Arrays.asList(
            "ANALYZER", "PRJCLEANER", "RECAPCONV", "E57PVZ", "RETRIEVE", "STORE");

    @Autowired
    private NetworkMonitor networkMonitor;

    @Autowired
    private ApiCodeDecoder apiCodeDecoder;

    @Autowired
    private ProjectEndPointClient projectEndPoint;

    @Autowired
    private TaskService taskService;

    @Autowired
    private IOService ioService;

    @Autowired
    private DownloadAllTaskProjectService downloadAllTaskService;

    @Autowired
    private ServerModeInfoService modeInfoService;

    @Autowired
    private BotConfigurationContextFactory botConfiguration;

    @Autowired
    private ProjectsRepository projectsRepository;

    @Autowired
    private ProjectPathRepository pathRepository;

    @Autowired
    private LocalProjectRepository localProjectRepository;

    @Autowired
    private ProjectImportRepository importRepository;

    @Autowired
    private LocalProjectCache localProjectCache;

    @Autowired
    private LocalMessages localMessages;

    private ApplicationContext applicationContext;

    /**
     * Orders writers by company name first and only falls back to username when the two company
     * names are exactly equal. Both comparisons use the natural comparator from StringComparators,
     * while the equality check is plain equals. A null account, company or name throws
     * NullPointerException.
     */
    Comparator<ProjectWriter> projectWriterComparator = (a, b) -> {
        if (!a.getAccount().getCompany().getName().equals(b.getAccount().getCompany().getName())) {
            return StringComparators.getNaturalComparator().compare(
                    a.getAccount().getCompany().getName(),
                    b.getAccount().getCompany().getName());
        } else {
            return StringComparators.getNaturalComparator().compare(
                    a.getAccount().getUsername(),
                    b.getAccount().getUsername());
        }
    };

    /**
     * Holds the result of one cloud listing call. A new instance is offline and has null projects.
     * Only loadCloudProjects switches it online and fills it, and it does both in the same branch,
     * so projects should be read only when isOnline is true.
     */
    public final static class CloudProjectResponse {
        private boolean online;
        private List<ProjectOwned> projects;
        private boolean canCreateProjects;

        public boolean isOffline() {
            return ! isOnline();
        }

        public boolean isOnline() {
            return online;
        }

        public void setToOffline() {
            this.online = false;
        }

        public void setToOnline() {
            this.online = true;
        }

        public List<ProjectOwned> getProjects() {
            return projects;
        }

        public boolean isCanCreateProjects() {
            return canCreateProjects;
        }

        /**
         * Copies the list and the create permission from the same wrapper, so both always describe
         * the same cloud response.
         */
        public void setProjectsOwnedList(ProjectsOwnedListWrapper response) {
            this.projects = response.getProjects();
            this.canCreateProjects = response.isCanCreateProjects();
        }
    }

    /**
     * Collects the merged projects for one listing together with the task state shown beside them.
     * listProjectOwned creates it, one of the build methods fills it, and then both sorted lists
     * are pushed into the cache.
     */
    public final static class ProjectMergedResponse {

        private boolean error = false;
        private List<ProjectMerged> projects = new ArrayList<>();
        private List<ProjectMerged> downloadables = new ArrayList<>();
        /**
         * Starts as an immutable empty list. buildWorkspaceProjectMergedResponse replaces it, and
         * the online merge leaves it empty.
         */
        private List<Task> runningTasks = Collections.emptyList();
        private Task downloadAllTask;
        private boolean downloadAllRunning = false;
        private boolean cancreateProjects;

        /**
         * Overloaded accessor: with no argument it reads the flag, and with a boolean argument it
         * sets it.
         */
        public boolean hasError() {
            return error;
        }

        public void hasError(boolean error) {
            this.error = error;
        }

        /**
         * Sorts the shared list in place on every call using ProjectMerged's natural order.
         * getRawProjects therefore sees the sorted order after any call to this method.
         */
        public List<ProjectMerged> getProjects() {
            Collections.sort(projects);
            return projects;
        }

        /**
         * Returns the list in insertion order unless getProjects has already sorted it.
         * computeOriginOfProjects uses it right after building, when nothing has sorted it yet.
         */
        public List<ProjectMerged> getRawProjects() {
            return projects;
        }

        public List<ProjectMerged> getDownloadables() {
            Collections.sort(downloadables);
            return downloadables;
        }

        /**
         * Every project goes into projects. Only those whose canAutoAssignPath is true are also
         * added to downloadables, so downloadables is always a subset holding the same instances.
         */
        public void addProjectMerged(ProjectMerged project) {
            projects.add(project);
            if (project.canAutoAssignPath()) {
                downloadables.add(project);
            }
        }

        public boolean isCanCreateProjects() {
            return cancreateProjects;
        }

        public void setCanCreateProjects(boolean canCreateProjects) {
            this.cancreateProjects = canCreateProjects;
        }

        public List<Task> getRunningTasks() {
            return runningTasks;
        }

        public void setRunningTasks(List<Task> runningTasks) {
            this.runningTasks = runningTasks;
        }

        public Task getDownloadAllTask() {
            return downloadAllTask;
        }

        public void setDownloadAllTask(Task downloadAllTask) {
            this.downloadAllTask = downloadAllTask;
        }

        public boolean isDownloadAllRunning() {
            return downloadAllRunning;
        }

        public boolean notDownloadAllRunning() {
            return ! isDownloadAllRunning();
        }

        public void setDownloadAllRunning(boolean downloadAllRunning) {
            this.downloadAllRunning = downloadAllRunning;
        }
    }

    /**
     * Groups the rows by partition key into lists of project ids. For example, rows (A,p1),
     * (A,p2), (B,p3) become {A=[p1,p2], B=[p3]}. Both columns are cast to String, so any other
     * type throws ClassCastException. A null PARTITION_KEY throws NullPointerException.
     */
    public Map<String, List<String>> listLocalProjectIdNotInUserAgentListGroupByPartitionKey(String userAgentId) {
        return localProjectRepository.listLocalProjectIdNotInUserAgentList(userAgentId).stream().collect(
                Collectors.groupingBy(hm -> ((String) hm.get("PARTITION_KEY")).toString(),
                Collectors.mapping(hm -> ((String) hm.get("PROJECT_ID")).toString(), Collectors.toList())));
    }

    /**
     * Maps each project id owned by the account to its parsed SHARED flag. Collectors.toMap throws
     * IllegalStateException if the query returns the same PROJECT_ID twice, and a null SHARED
     * value fails on toString.
     */
    public Map<String, Boolean> listLocalProjectIdByOwnerIdentity(Identity identity) {
        return localProjectRepository.listLocalProjectIdByOwnerIdentity(identity.getAccountId()).stream()
                .collect(Collectors.toMap(
                        hm -> hm.get("PROJECT_ID").toString(),
                        hm -> PropertyUtil.parseBoolean(hm.get("SHARED").toString())));
    }

    /**
     * The project is read before any deletion, so the caller still gets its data afterwards, or
     * null if the given partition never had it. The project is then removed from the given
     * partition and from every partition returned for the project id. A partition that appears
     * again is harmless, because deleteProject finds no row and returns early.
     */
    @Transactional
    public Project deleteProjectOnline(String partitionKey, String projectId) {
        Project projectToDelete = projectsRepository.selectProject(partitionKey, projectId);
        deleteProject(partitionKey, projectId);
        List<String> partitionKeys = localProjectRepository.listLocalIdentityIdByProjectId(projectId);
        for (String pkey: partitionKeys) {
            deleteProject(pkey, projectId);
        }
        return projectToDelete;
    }

    /**
     * The select acts as a guard. A missing project returns null before any table is touched, so a
     * repeated delete is a no-op. Element rows are cleared before the project row, and auxiliary
     * and trigger data follow.
     */
    @Transactional
    public Project deleteProject(String partitionKey, String projectId) {
        Project projectToDelete = projectsRepository.selectProject(partitionKey, projectId);
        if (projectToDelete == null) {
            return null;
        }
        projectsRepository.truncateProjectElement(partitionKey, projectId);
        projectsRepository.deleteProject(partitionKey, projectId);
        deleteProjectAux(partitionKey, projectId);
        deleteTriggers(partitionKey, projectId);
        localProjectRepository.truncateProjectShared(partitionKey, projectId);
        // These two cleanups run only after this project's share rows are truncated. Accounts and
        // companies referenced solely by those shares can then count as unused in this partition.
        localProjectRepository.deleteProjectAccountNotUsed(partitionKey);
        localProjectRepository.deleteProjectCompanyNotUsed(partitionKey);
        taskService.deleteAllTaskByProjectId(partitionKey, projectId);
        return projectToDelete;
    }

    /**
     * Passes null for the preset argument of deleteProjectPreset. truncateProjectAux reuses this
     * method with a null project id.
     */
    @Transactional
    public void deleteProjectAux(String partitionKey, String projectId) {
        projectsRepository.deleteProjectPreset(partitionKey, projectId, null);
        projectsRepository.deleteProjectFilter(partitionKey, projectId);
        projectsRepository.deleteProjectVtSettings(partitionKey, projectId);
    }

    /**
     * Truncates one trigger table per call for the given project. truncateTriggers reuses this
     * method with a null project id for a whole partition.
     */
    @Transactional
    public void deleteTriggers(String partitionKey, String projectId) {
        projectsRepository.truncateTriggerProjectTag(partitionKey, projectId);
        projectsRepository.truncateTriggerBucket(partitionKey, projectId);
        projectsRepository.truncateTriggerBucketElement(partitionKey, projectId);
        projectsRepository.truncateTriggerBucketElementTag(partitionKey, projectId);
        projectsRepository.truncateTriggerBucketElementExclusion(partitionKey, projectId);
        projectsRepository.truncateTriggerProjectHotspot(partitionKey, projectId);
        projectsRepository.truncateTriggerProjectHotspotCoords(partitionKey, projectId);
        projectsRepository.truncateTriggerProjectHotspotExclusion(partitionKey, projectId);
        projectsRepository.truncateTriggerProjectHotspotLink(partitionKey, projectId);
        projectsRepository.truncateTriggerProjectHotspotTag(partitionKey, projectId);
        projectsRepository.truncateTriggerProjectElement(partitionKey, projectId);
        projectsRepository.truncateTriggerProjectElement3DShown(partitionKey, projectId);
        projectsRepository.truncateTriggerProjectElement3DPosition(partitionKey, projectId);
        projectsRepository.truncateTriggerProjectElement3DLinkedPosition(partitionKey, projectId);
        projectsRepository.truncateTriggerProjectElementHotspot(partitionKey, projectId);
    }

    /**
     * Partition-wide counterpart of deleteProject. Here companies and accounts are truncated
     * outright instead of only the unused ones, and aux and trigger data are cleared by passing a
     * null project id to the per-project methods.
     */
    @Transactional
    public void truncateProjects(String partitionKey) {
        projectsRepository.truncateProjectElementByPartitionKey(partitionKey);
        projectsRepository.truncateProjectByPartitionKey(partitionKey);
        truncateProjectAux(partitionKey);
        truncateTriggers(partitionKey);
        localProjectRepository.truncateProjectShared(partitionKey, null);
        localProjectRepository.truncateProjectCompany(partitionKey);
        localProjectRepository.truncateProjectAccount(partitionKey);
        taskService.deleteAllTaskByPartitionKey(partitionKey);
    }

    @Transactional
    public void truncateProjectAux(String partitionKey) {
        deleteProjectAux(partitionKey, null);
    }

    @Transactional
    public void truncateTriggers(String partitionKey) {
        deleteTriggers(partitionKey, null);
    }

    @Transactional(readOnly = true)
    public Project selectProjectDescription(String partitionKey, String projectId) {
        return projectsRepository.selectProjectDescription(partitionKey, projectId);
    }

    /**
     * Blank descriptions and empty editor markup are stored as null. For example,
     * "<p>&nbsp;<br></p>" becomes "<p><br></p>" once &nbsp; is removed, and so is nulled. The
     * current context path comes from the bound servlet request, so this needs a request on the
     * calling thread. The cached merged project is updated after the repository write, with the
     * normalized value.
     */
    @Transactional
    public void updateProjectDescription(String partitionKey, Project project) {
        String projectId = project.getId();
        String description = project.getDescription();
        if (description != null) {
            description = description.trim();
            if (description.length() == 0) {
                description = null;
            } else if (description.equals("<br>")) {
                description = null;
            } else if (description.equals("<p><br></p>")) {
                description = null;
            } else if (description.replace("&nbsp;", "").equals("<p><br></p>")) {
                description = null;
            }
        }
        description = FormatUtils.removeContextFromURL(ServletUriComponentsBuilder.fromCurrentContextPath().build().toString(), description);
        project.setDescription(description);
        projectsRepository.updateProjectDescription(partitionKey, project);
        // The cache entry is looked up by id only after the repository write. It receives the
        // normalized description and the auto-open flag from the same project object, so the cache
        // and the table hold the same text.
        projectMergedFromCache(partitionKey, projectId).updateDescription(
                project.getDescription(), project.isDescriptionAutoOpen());
    }

    /**
     * Runs on Spring's async executor, so the caller returns before the folder is removed and
     * never sees a failure. An IOException is only logged. A null path does nothing.
     */
    @Async
    public void deleteProjectPath(Project project, Path projectPath) {
        try {
            if (projectPath != null) {
                ioService.deleteProjectPath(projectPath, project);
            }
        } catch (IOException e) {
            logger.error("delete folder project error on " + project.getFolderPath(), e);
        }
    }

	/**
	 * Settles whether the cloud can be used, optionally synchronizes local copies, and builds the
	 * merged list in the way the server mode and bot configuration require. Whatever was built,
	 * even an empty list, then replaces this account's cached projects and downloadables. An
	 * explicit networkStatus overrides the thread-bound one, and null means the thread-bound
	 * status is used.
	 */
	@Transactional
	public ProjectMergedResponse listProjectOwned(Identity identity, NetworkStatus networkStatus) {
		// create projects to return
		ProjectMergedResponse projectsMergedResponse = new ProjectMergedResponse();
		// check status
		boolean connected = Optional.ofNullable(networkStatus).orElse(NetworkStatusContextHolder.getNetworkStatus())
				.isOnline();
		// check if demo Mode or Mock User
		if (identity instanceof MockIdentity) {
			// Mock and demo identities never reach the cloud. connected is forced false, and this
			// account's network monitor is paused with a message naming the authentication kind.
			connected = false;
			networkMonitor.pause(identity.getAccountId(), localMessages.securityMockAuthentication());
		} else if (identity instanceof DemoIdentity) {
			connected = false;
			networkMonitor.pause(identity.getAccountId(), localMessages.securityDemoAuthentication());
		}
		// list cloud project owned
		List<ProjectOwned> cloudProjects = Collections.emptyList();
		if (connected) {// if connected, go on the server
			CloudProjectResponse cloudResponse = loadCloudProjects(identity.getAccountId());
			// An online status that still fails to list cloud projects is reported as an error and
			// then handled as offline. cloudProjects stays empty in that case, so neither the
			// synchronization nor the merge sees cloud data.
			if (cloudResponse.isOffline()) {
				// check when online mode cannot connect to cloud-server
				connected = false;
				projectsMergedResponse.hasError(true);
			} else {// use cloud-server projects if online
				cloudProjects = cloudResponse.getProjects();
				projectsMergedResponse.setCanCreateProjects(cloudResponse.isCanCreateProjects());
			}
		}
		// if not empty, synch projects from cloud before to generate projects list
		if (!cloudProjects.isEmpty()) {
			// Only cloud projects that already have a local copy are synchronized. For example, if
			// the cloud returns p1, p2, p3 and the account holds p1 and p3 locally, only p1 and p3
			// are merged into the local tables, and p2 reaches the merge as cloud-only.
			Map<String, Boolean> localIds = listLocalProjectIdByOwnerIdentity(identity);
			List<ProjectOwned> projectsToSynch = cloudProjects.stream()
					.filter(cp -> localIds.containsKey(cp.getId()))
					.collect(Collectors.toList());
			synchronizeLocalProjects(identity.getAccountId(), projectsToSynch);
		}
		// merge owned-cloud, opened-local
		if (modeInfoService.isOnlineMode()) {
			// check if bot is configured
			Optional<String> botAccountId = botConfiguration.getBotAccountId();
			// In online mode without a configured bot account, no branch adds projects. The
			// response stays empty, but the cache is still cleared and refilled with empty lists.
			if (botAccountId.isPresent()) {
	            // bot requires amending the projects for his copies of project
	            // even if the cloud ordinarily does not return projects, since the user is not the owner
	            if (identity.getAccountId().equals(botAccountId.get())) {
                    // The bot account itself takes the workspace merge in both connected and
                    // disconnected cases, because its own local copies are the ones other users
                    // are shown.
                    buildWorkspaceProjectMergedResponse(connected, identity,
                            projectsMergedResponse, cloudProjects);
	            } else if (connected) {
					// A connected user other than the bot gets the online merge. In online mode, a
					// disconnected user gets it only when demo mode is on; otherwise nothing is
					// added.
					buildOnlineProjectMergedResponse(botAccountId.get(), identity,
							projectsMergedResponse, cloudProjects);
				} else if (modeInfoService.isDemoMode()) {
					// in demo mode, assume the bot to be a user like any other
					buildOnlineProjectMergedResponse(botAccountId.get(), identity,
							projectsMergedResponse, cloudProjects);
				}
			}
		} else {
            // Offline and demo modes always use the workspace merge, whatever the bot
            // configuration.
            buildWorkspaceProjectMergedResponse(connected, identity,
                    projectsMergedResponse, cloudProjects);
		}
        // Clearing before putting ensures that projects which disappeared since the last listing
        // do not linger in the cache. getProjects sorts before the sorted list is cached.
        localProjectCache.clearProjectCaches(identity.getAccountId());
        localProjectCache.putProjects(identity.getAccountId(), projectsMergedResponse.getProjects());
        localProjectCache.putDownloadables(identity.getAccountId(), projectsMergedResponse.getDownloadables());
		return projectsMergedResponse;
	}

	/**
	 * Shows only the bot's local copies that the user may see as admin, each merged with the
	 * user's own edited copy when one exists and is still permitted. The edited copy is looked up
	 * by project id. Copies whose edit right was revoked are deleted after the merge loop.
	 */
	@Transactional
	private void buildOnlineProjectMergedResponse(String botAccountId, Identity identity,
			ProjectMergedResponse projectsMergedResponse, List<ProjectOwned> userAdminProjects) {
		ServerMode serverMode = ServerModeContextHolder.getServerMode();
		// Get bot local projects
		List<ProjectOwned> botLocalProjects = listLocalProjects(botAccountId);
		Map<String, ProjectOwned> userAdminProjectsMap = null;
        // Outside demo mode, visibility comes from the user's cloud list. In demo mode the map is
        // built from the bot's own local projects, so every bot project passes the visibility
        // check.
        if (serverMode.notDemoMode()) {
            userAdminProjectsMap = projectListToMap(userAdminProjects);
        } else {
            userAdminProjectsMap = projectListToMap(botLocalProjects);
        }

		// Get User Edited Projects
		Map<String, ProjectOwned> userLocalProjectsEdited = listLocalProjects(identity.getAccountId()).stream()
				.collect(Collectors.toMap(Project::getId, Function.identity()));
		List<ProjectOwned> userLocalProjectsToDelete = new ArrayList<>();
		// Bot projects absent from the visibility map are skipped silently. Duplicate ids in
		// either the bot list or the user's local list make Collectors.toMap throw before this
		// loop runs.
		for (ProjectOwned botLocalProject : botLocalProjects) {
			ProjectOwned userAdminProject = userAdminProjectsMap.get(botLocalProject.getId());
			if (userAdminProject != null) { // if the admin project is in his list
				// check if the user has edit policy
				ProjectOwned userEditLocalProject = userLocalProjectsEdited.get(botLocalProject.getId());
				if (userEditLocalProject != null) {// if edited, check if can edit this project
					// An edited copy whose admin project no longer assigns the user as a writer is
					// queued for deletion. It is then treated as never edited, so the merge falls
					// back to the bot copy.
					if (userAdminProject.writerAdapter().notAssignedTo(identity.getAccountId())) {
						userLocalProjectsToDelete.add(userEditLocalProject);
						userEditLocalProject = null; // not edit permission
					}
				}
				// if user have not edited, then the shares are setted as the admin shares
				if (userEditLocalProject == null) {
					// When the user has no usable edited copy, the bot copy's shares are
					// overwritten with the admin project's shares. Note that this mutates the
					// instance returned by listLocalProjects.
					botLocalProject.setShares(userAdminProject.getShares());
				}
				// Merge Admin Local Project (bot), User Admin Project and User Edit Local Project (if applicable)
				ProjectMerged merged = ProjectMerged.forOnlineMode(
						serverMode, userAdminProject, botLocalProject, userEditLocalProject, identity, botAccountId);
				projectsMergedResponse.addProjectMerged(merged);
			}
		}
		// delete the user's local copies whose edit permission was revoked
		if (!userLocalProjectsToDelete.isEmpty()) {
			// Deletion waits until the loop has finished. Each call goes through deleteProject in
			// the user's partition, which also clears that copy's tasks and unused accounts and
			// companies.
			for (ProjectOwned userEditLocalProject : userLocalProjectsToDelete) {
				deleteProject(identity.getAccountId(), userEditLocalProject.getId());
				// The arguments are wrapped in an Object array so that all four fill the four
				// placeholders of the slf4j message.
				logger.info("The copy of the project '{}'@{} owned by '{}'@{} deleted due to edit revocation", 
						new Object[] {
								userEditLocalProject.getName(),
								userEditLocalProject.getId(),
								identity.getUsername(),
								identity.getAccountId()
						});
			}
		}
	}

	/**
	 * Keys projects by id. Two projects with the same id make Collectors.toMap throw
	 * IllegalStateException.
	 */
	protected Map<String, ProjectOwned> projectListToMap(List<ProjectOwned> projects) {
		return projects.stream().collect(Collectors.toMap(Project::getId, Function.identity()));
	}

	/**
	 * Builds a bracketed, " - "-separated list of share owner ids. For example, owners c1 and c2
	 * give "[c1 - c2]", and no shares give "[]".
	 */
	protected String log(ProjectSharedListAdapter shareList) {
		StringBuilder builder = new StringBuilder();
		builder.append("[");
		builder.append(shareList.getProjectsShared().stream()
				.map(s -> s.getOwner().getId())
				.collect(Collectors.joining(" - ")));
		builder.append("]");
		return builder.toString();
	}

    /**
     * Pairs each cloud project with the local copy of the same id, attaches the latest task of
     * each kind, and then adds the local-only projects. Download-all state, converter rights and
     * the analyzer, converter and compressor tasks are loaded only outside online mode, so in
     * online mode they stay false, null or empty.
     */
    @Transactional
    private void buildWorkspaceProjectMergedResponse(boolean connected, Identity identity,
            ProjectMergedResponse projectsMergedResponse, List<ProjectOwned> cloudProjects) {
        ServerMode serverMode = ServerModeContextHolder.getServerMode();
        // load download-all from local taks to check when is running
        boolean canUseRecapConverter = false;
        boolean canUseE57PvzCompressor = false;
        Map<String, DownloadAllTaskProject> downloadAllProjects = Collections.emptyMap();
        DownloadAllTask downloadAllTask = null;
        boolean downloadAllRunning = false;
        if (modeInfoService.notOnlineMode()) {
            downloadAllTask = downloadAllTaskService.selectLastTask(
                    identity.getAccountId(), "PRJDOWNLOADALL");
            // A download-all task counts as running while it is RUNNING or CANCELLING. Only then
            // are its per-project entries keyed by project id, so a finished task contributes no
            // per-project state.
            downloadAllRunning = downloadAllTask != null && (
                    downloadAllTask.getState().equals(Task.State.RUNNING) ||
                    downloadAllTask.getState().equals(Task.State.CANCELLING)
            );
            if (downloadAllRunning) {
                downloadAllProjects = downloadAllTask.getProjects().stream().collect(
                        Collectors.toMap(p -> p.getId().getProjectId(), Function.identity()));
            }
            // The converter is offered only when the role is present and a Recap installation is
            // registered. The compressor needs only its role.
            canUseRecapConverter = identity.hasRole("ROLE_AUTODESK_RECAP_CONVERTER")
                    && RecapWindowRegistry.existsRecap();
            canUseE57PvzCompressor = identity.hasRole("ROLE_PROJECT_SCAN_MODULE");
        }
        // listLocalProjects returns a new ArrayList, which is safe to shrink. The matching loop
        // removes every local project it pairs with a cloud one.
        List<ProjectOwned> localProjects = listLocalProjects(identity.getAccountId());
        // load latest tasks
        Map<String, Task> uploadTasks = taskService.listLastProjectTask(
                identity.getAccountId(), "STORE");
        Map<String, Task> downloadTasks = taskService.listLastProjectTask(
                identity.getAccountId(), "RETRIEVE");
        Map<String, Task> cleanerTasks = taskService.listLastProjectTask(
                identity.getAccountId(), "PRJCLEANER");
        // These stay immutable empty maps in online mode, so every get on them returns null and
        // the merged projects simply see no task of those kinds.
        Map<String, Task> analysisTasks = Collections.emptyMap();
        Map<String, Task> recapconvTasks = Collections.emptyMap();
        Map<String, Task> e57pvzTasks = Collections.emptyMap();
        // Only for demo and offline modes
        if (modeInfoService.notOnlineMode()) {
            analysisTasks = taskService.listLastProjectTask(
                    identity.getAccountId(), "ANALYZER");
            recapconvTasks = taskService.listLastProjectTask(
                    identity.getAccountId(), "RECAPCONV");
            e57pvzTasks = taskService.listLastProjectTask(
                    identity.getAccountId(), "E57PVZ");
        }
        // list only running tasks
        List<Task> runningTasks = Stream.of(uploadTasks.values(), downloadTasks.values(),
                cleanerTasks.values(), analysisTasks.values(), recapconvTasks.values(),
                e57pvzTasks.values()).flatMap(Collection::stream).filter(Task::isRunning)
                .collect(Collectors.toList());
        // Each map holds only the last task per project for its name. The running list therefore
        // shows at most one task per project and task name.
        projectsMergedResponse.setRunningTasks(runningTasks);

        for (ProjectOwned cloud : cloudProjects) {
            ProjectOwned local = null;
            // Linear search for the local copy. A match is removed from localProjects so it cannot
            // pair twice and will not reappear as local-only. With n cloud and m local projects
            // this costs at most n times m comparisons.
            for (Iterator<ProjectOwned> it = localProjects.iterator(); it.hasNext();) {
                ProjectOwned current = it.next();
                if (current.getId().equals(cloud.getId())) {
                    it.remove();
                    local = current;
                    break;
                }
            }
            // Builds the STORE and RETRIEVE entries for the cloud project. Local-only projects
            // below get an empty map instead.
            Map<String, Task> storageTasks = findLastStorageTasks(
                    cloud.getId(), uploadTasks, downloadTasks);
            ProjectMerged merged = new ProjectMerged(serverMode, connected, cloud, local,
                    analysisTasks.get(cloud.getId()),
                    downloadAllProjects.get(cloud.getId()), storageTasks,
                    cleanerTasks.get(cloud.getId()), recapconvTasks.get(cloud.getId()),
                    e57pvzTasks.get(cloud.getId()), identity, downloadAllRunning, canUseRecapConverter,
                    canUseE57PvzCompressor);
            projectsMergedResponse.addProjectMerged(merged);
        }
        // Whatever remains in localProjects has no cloud counterpart. It is merged with a null
        // cloud side, no download-all entry and no storage tasks, with downloadAllRunning false
        // regardless of the real state.
        for (ProjectOwned local : localProjects) {
            ProjectMerged merged = new ProjectMerged(serverMode, connected, null, local,
                    analysisTasks.get(local.getId()), null,
                    new HashMap<>(), cleanerTasks.get(local.getId()),
                    recapconvTasks.get(local.getId()), e57pvzTasks.get(local.getId()), identity,
                    false, canUseRecapConverter, canUseE57PvzCompressor);
            projectsMergedResponse.addProjectMerged(merged);
        }
        projectsMergedResponse.setDownloadAllRunning(downloadAllRunning);
        projectsMergedResponse.setDownloadAllTask(downloadAllTask);
        // Origins are resolved on the unsorted list only outside online mode. The online merge
        // never gets origins.
        if (modeInfoService.notOnlineMode()) {
            computeOriginOfProjects(projectsMergedResponse.getRawProjects());
        }
    }

	/**
	 * Links each project to the project whose id equals its cloud origin id. For example, if p2's
	 * cloud origin id is p1 and p1 is in the list, p2's origin becomes p1. If p1 is absent, origin
	 * is set to null. Duplicate ids make Collectors.toMap throw.
	 */
	public void computeOriginOfProjects(List<ProjectMerged> projects) {
		Map<String, ProjectMerged> origins = projects.stream()
				.collect(Collectors.toMap(ProjectMerged::getId, Function.identity()));
		for (ProjectMerged merged: projects) {
			if (merged.existsCloud() && (merged.cloud().getOriginId() != null)) {
				merged.origin(origins.get(merged.cloud().getOriginId()));
			}
		}
    }

	/**
	 * Refreshes only the writer, share, account and company tables for one project. The project id
	 * narrows the obsolete-row steps to that project.
	 */
	@Transactional
    public void synchronizeLocalProjectOtherTables(String partitionKey, ProjectOwned projectToSynch) {
        synchronizeLocalProjectsOtherTables(partitionKey, projectToSynch.getId(), Arrays.asList(projectToSynch));
    }

	/**
	 * Updates the root table first and then the related tables, all scoped to this project's id.
	 */
	@Transactional
    public void synchronizeLocalProject(String partitionKey, ProjectOwned projectToSynch) {
        List<ProjectOwned> projectsToSynch = Arrays.asList(projectToSynch);
        synchronizeLocalProjectsRootTable(partitionKey, projectsToSynch);
        synchronizeLocalProjectsOtherTables(partitionKey, projectToSynch.getId(), projectsToSynch);
    }

	@Transactional
	public void synchronizeLocalProjects(String partitionKey, List<ProjectOwned> projectsToSynch) {
        // An empty list returns early. No temp tables are created and nothing is marked obsolete.
        if (projectsToSynch.isEmpty()) {
            return;
        }
        synchronizeLocalProjectsRootTable(partitionKey, projectsToSynch);
        // Passes a null project id, so the obsolete-row steps are not narrowed to a single
        // project.
        synchronizeLocalProjectsOtherTables(partitionKey, null, projectsToSynch);
	}

	@Transactional
	private void synchronizeLocalProjectsRootTable(String partitionKey, List<ProjectOwned> projectsToSynch) {
		try {
			// Each sync follows the same sequence: declare a temp table, bulk-insert in chunks,
			// merge into the real table, and drop the temp table. The drop sits in finally, so the
			// temp table is removed even when the insert or merge throws, and the exception still
			// propagates.
			localProjectRepository.declareProjectSyncDataTempTable();
            BulkStatement.<ProjectOwned>execute(projectsToSynch, chunk -> 
                    localProjectRepository.bulkInsertProjectSyncDataTemp(partitionKey, chunk));
			localProjectRepository.mergeProjectSyncData();
		} finally {
			localProjectRepository.dropProjectSyncDataTempTable();
		}
	}

	@Transactional
	public void synchronizeLocalProjectsOtherTables(String partitionKey, String projectId,
			List<ProjectOwned> projectsToSynch) {
		// writers sync
        List<ProjectWriter> cloudProjectWriters = projectsToSynch.stream()
                .filter(pw -> Optional.ofNullable(pw.getWriters()).map(ws -> ! ws.isEmpty()).orElse(false))
                .flatMap(pw -> pw.getWriters().stream())
                .collect(Collectors.toList());
        // Writers come only from projects whose writer list is non-null and non-empty. The merge
        // adds or updates rows, and the obsolete step then handles local writer rows no longer
        // present in the temp data, for the partition and the given project id.
        try {
            localProjectRepository.declareProjectWriterSyncDataTempTable();
            BulkStatement.<ProjectWriter>execute(cloudProjectWriters, chunk -> 
                    localProjectRepository.bulkInsertProjectWriterSyncDataTemp(partitionKey, chunk));
            localProjectRepository.mergeProjectWriterSyncData();
            localProjectRepository.obsoleteProjectWriterSyncData(partitionKey, projectId);
        } finally {
            localProjectRepository.dropProjectWriterSyncDataTempTable();
        }
		// shares sync
        List<ProjectShared> cloudProjectShares = projectsToSynch.stream()
                .filter(p -> p.shareAdapter().isShared())
                .flatMap(p -> p.getShares().stream())
                .collect(Collectors.toList());
        // Shares come from every project whose share adapter reports it as shared. The obsolete
        // step also receives the demo-mode flag, which changes how stale share rows are treated in
        // demo mode.
        try {
            localProjectRepository.declareProjectShareSyncDataTempTable();
            BulkStatement.<ProjectShared>execute(cloudProjectShares, chunk -> 
                    localProjectRepository.bulkInsertProjectShareSyncDataTemp(partitionKey, chunk));
            localProjectRepository.mergeProjectShareSyncData();
            localProjectRepository.obsoleteProjectShareSyncData(partitionKey, projectId, modeInfoService.isDemoMode());
        } finally {
            localProjectRepository.dropProjectShareSyncDataTempTable();
        }
		// account sync
        List<ProjectAccount> cloudProjectAccounts = 
                cloudProjectWriters.stream()
                    .flatMap(pw -> Stream.concat(
                            Stream.of(pw.getAccount()),
                            cloudProjectShares.stream().map(ProjectShared::getAccount)))
                    .map(pa -> new DistinctWrapper<>(pa, ProjectAccount::getId))
                    .distinct()
                    .map(DistinctWrapper::unwrap)
                    .collect(Collectors.toList());
		// For each writer, the list takes that writer's account plus every share's account, and
		// then removes repeats by account id. For example, 2 writers and 3 shares produce 2 × (1 +
		// 3) = 8 entries before deduplication. Accounts are merged but never marked obsolete here.
		try {
            localProjectRepository.declareProjectAccountSyncDataTempTable();
            BulkStatement.<ProjectAccount>execute(cloudProjectAccounts, chunk ->
                    localProjectRepository.bulkInsertProjectAccountSyncDataTemp(partitionKey, chunk));
            localProjectRepository.mergeProjectAccountSyncData();
        } finally {
            localProjectRepository.dropProjectAccountSyncDataTempTable();
        }
		// company sync
        List<ProjectCompany> cloudProjectCompanies = projectsToSynch.stream()
                .flatMap(p -> Stream.of(
                            Stream.of(p.getOwner()),
                            cloudProjectAccounts.stream().map(ProjectAccount::getCompany),
                            cloudProjectShares.stream()
                                    .flatMap(ps -> Stream.concat(
                                            Stream.of(ps.getOwner()),
                                            Stream.of(ps.getParent()))))
                        .reduce(Stream::concat).orElseGet(Stream::empty))
                .map(c -> new DistinctWrapper<>(c, ProjectCompany::getId))
                .distinct()
                .map(DistinctWrapper::unwrap)
                .collect(Collectors.toList());
		// For each project, the list takes its owner company, every collected account's company,
		// and each share's owner and parent companies, then removes repeats by company id.
		// Companies are merged but never marked obsolete.
		try {
            localProjectRepository.declareProjectCompanySyncDataTempTable();
            BulkStatement.<ProjectCompany>execute(cloudProjectCompanies, chunk ->
                    localProjectRepository.bulkInsertProjectCompanySyncDataTemp(partitionKey, chunk));
            localProjectRepository.mergeProjectCompanySyncData();
        } finally {
            localProjectRepository.dropProjectCompanySyncDataTempTable();
        }
	}

	/**
	 * Returns a map keyed by task name that holds only the kinds actually found. A project with
	 * neither an upload nor a download gets an empty map, not null.
	 */
	@Transactional(readOnly = true)
	private Map<String, Task> findLastStorageTasks(
			String projectId, Map<String, Task> storeTasks, Map<String, Task> retrieveTasks) {
		Map<String, Task> tasks = new HashMap<>();
		Task uploadTask = storeTasks.get(projectId);
		if (uploadTask != null) {
			tasks.put("STORE", uploadTask);
		}
		Task downloadTask = retrieveTasks.get(projectId);
		if (downloadTask != null) {
			tasks.put("RETRIEVE", downloadTask);
		}
		return tasks;
	}

	/**
	 * Reads only the cache; nothing here reloads it if listProjectOwned has not filled it for this
	 * partition.
	 */
	public ProjectMerged projectMergedFromCache(String partitionKey, String projectId) {
		return localProjectCache.getProject(partitionKey, projectId);
	}

	/**
	 * Same lookup through the cache's getProjectSafe variant.
	 */
	public ProjectMerged projectMergedFromCacheSafe(String partitionKey, String projectId) {
        return localProjectCache.getProjectSafe(partitionKey, projectId);
	}

	public void removeProjectMergedFromCache(String partitionKey, String projectId) {
		localProjectCache.removeProject(partitionKey, projectId);
    }

	/**
	 * Refreshes the cached merged project with the latest task of each monitored kind in a single
	 * task query. A kind with no task sets that slot to null, overwriting any earlier value on
	 * that object.
	 */
	public ProjectMerged projectMergedDetailSyncedTasks(String partitionKey, String projectId) {
		ProjectMerged merged = localProjectCache.getProject(partitionKey, projectId);
		Map<String, Task> tasks = taskService.mapLastProjectTaskByName(
				partitionKey, projectId, MONITORED_TASK_NAMES);
		merged.lastAnalysisTask(tasks.get("ANALYZER"));
		merged.lastCleanerTask(tasks.get("PRJCLEANER"));
		merged.lastRecapConverterTask(tasks.get("RECAPCONV"));
		merged.lastE57PvzCompressorTask(tasks.get("E57PVZ"));
		merged.lastDownloadTask(tasks.get("RETRIEVE"));
		merged.lastUploadTask(tasks.get("STORE"));
		return merged;
	}

	/**
	 * A new response starts offline, and only an OK status switches it online. A non-OK status or
	 * any Throwable from the call leaves it offline after logging, so callers never see an
	 * exception from the cloud listing.
	 */
	private CloudProjectResponse loadCloudProjects(String partitionKey) {
		CloudProjectResponse cloudResponse = new CloudProjectResponse();
		try {
			ResponseWrapper<ProjectsOwnedListWrapper> response
					= projectEndPoint.getProjectsOwnedList(partitionKey);
			if (ResponeStatus.isOK(response)) {
				cloudResponse.setToOnline();
				cloudResponse.setProjectsOwnedList(response.getResponse());
			} else {
                // The decoded message is logged first, followed by the raw status, code and
                // message of the same response.
                String message = apiCodeDecoder.decodeMessage(response);
                logger.error("cloud-list message=" + message);
                logger.error("cloud-list  status=" + response.getStatus()
                    + ", code=" + response.getCode()
                    + ", message=" + response.getMessage());
			}
		} catch (Throwable t) {
			logger.error("cloud-list error", t);
		}
		return cloudResponse;
	}

	/**
	 * Loads all local projects of a partition by building lookup maps first and then assembling
	 * each project row as the repository streams it. A map entry missing for a project leaves that
	 * part null. Duplicate project ids in the import or path lists make Collectors.toMap throw.
	 */
	@Transactional(readOnly = true)
	public List<ProjectOwned> listLocalProjects(String partitionKey) {
        Map<String, ProjectCompany> companyMap = localProjectRepository.listProjectCompanies(partitionKey)
                .stream().collect(Collectors.toMap(ProjectCompany::getId, Function.identity()));
        // peek attaches each account's company before the collect; collect is the terminal
        // operation that makes peek run. Accounts whose company id is unknown get a null company.
        Map<String, ProjectAccount> accountMap = localProjectRepository.listProjectAccount(partitionKey)
			.stream().peek(pa -> pa.setCompany(companyMap.get(pa.getCompanyId())))
                .collect(Collectors.toMap(ProjectAccount::getId, Function.identity()));
        Map<String, ProjectImport> projectImported = importRepository.listProjectImport(partitionKey)
                .stream().collect(Collectors.toMap(ProjectImport::getProjectId, Function.identity()));
        Map<String, ProjectPath> projectPaths = pathRepository.listProjectPath(partitionKey)
                .stream().collect(Collectors.toMap(ProjectPath::getProjectId, Function.identity()));
        Map<String, List<ProjectWriter>> projectWriters = localProjectRepository.listProjectWriters(partitionKey, null)
                .stream().collect(Collectors.groupingBy(pw -> pw.getProjectId(), Collectors.toList()));
        // Each share receives its account from accountMap, and shares are then grouped by project
        // id. Projects without shares get null rather than an empty list from this map.
        Map<String, List<ProjectShared>> projectShares = localProjectRepository.listProjectShared(partitionKey, null)
                .stream().peek(ps -> ps.setAccount(
                        accountMap.get(ps.getShareAccountId())))
                .collect(Collectors.groupingBy(ps -> ps.getId().getProjectId(), Collectors.toList()));
        Map<String, ProjectCompany> projectCompanies = localProjectRepository.listProjectCompanies(partitionKey)
                .stream().collect(Collectors.toMap(ProjectCompany::getId, Function.identity()));

        List<ProjectOwned> projectsOwned = new ArrayList<>();
        // The handler runs once per row during listLocalProjects. projectsOwned therefore follows
        // the repository's row order and is filled only after the call returns.
        ResultHandler<Project> handler = (context) -> {
            ProjectOwnedLocal localProject = new ProjectOwnedLocal(context.getResultObject());
            localProject.setOwner(projectCompanies.get(localProject.getOwnerId()));
            localProject.setProjectPath(projectPaths.get(localProject.getId()));
            localProject.setProjectImport(projectImported.get(localProject.getId()));
            localProject.setShares(projectShares.get(localProject.getId()));
            localProject.setWriters(projectWriters.get(localProject.getId()));
            projectsOwned.add(localProject);
        };
        projectsRepository.listLocalProjects(partitionKey, handler);
        return projectsOwned;
    }

	@Transactional(readOnly = true)
	public Project selectLocalProject(String partitionKey, String projectId) {
		return projectsRepository.selectProject(partitionKey, projectId);
	}

	/**
	 * Single-project version of the assembly in listLocalProjects. It returns null when the
	 * project is absent, before any related table is read. Shares get their accounts through the
	 * same company-enriched account map.
	 */
	@Transactional(readOnly = true)
	public ProjectOwned selectLocalProjectOwned(String partitionKey, String projectId) {
		ProjectOwnedLocal localProject = null;
		Project local = selectLocalProject(partitionKey, projectId);
		if (Objects.nonNull(local)) {
			localProject = new ProjectOwnedLocal(local);
            Map<String, ProjectCompany> companyMap = localProjectRepository.listProjectCompanies(partitionKey)
                    .stream().collect(Collectors.toMap(ProjectCompany::getId, Function.identity()));
            Map<String, ProjectAccount> accountMap = localProjectRepository.listProjectAccount(partitionKey)
				.stream().peek(pa -> pa.setCompany(companyMap.get(pa.getCompanyId())))
                    .collect(Collectors.toMap(ProjectAccount::getId, Function.identity()));
            ProjectCompany owner = localProjectRepository.selectProjectCompany(partitionKey, local.getOwnerId());
            localProject.setOwner(owner);
            ProjectPath projectPath = pathRepository.selectProjectPath(partitionKey, localProject.getId());
            localProject.setProjectPath(projectPath);
            List<ProjectShared> projectsShared = localProjectRepository.listProjectShared(partitionKey, localProject.getId());
            localProject.setShares(projectsShared);
            projectsShared.forEach(ps -> ps.setAccount(
                    accountMap.get(ps.getShareAccountId())));
            List<ProjectWriter> projectWriters = localProjectRepository.listProjectWriters(partitionKey, localProject.getId());
            localProject.setWriters(projectWriters);
            ProjectImport projectImport = importRepository.selectProjectImport(partitionKey, localProject.getId());
            localProject.setProjectImport(projectImport);
        }
        return localProject;
    }

    /**
     * Repository is queried only when canPublish is true. Otherwise the result is false without a
     * database call.
     */
    @Transactional(readOnly = true)
    public boolean canPublishWithUnpublishedChanges(String partitionKey, ProjectMerged project) {
        if (project.canPublish()) {
            return hasUnpublishedChanges(partitionKey, project.getId());
        } else {
            return false;
        }
    }

    @Transactional(readOnly = true)
    public Set<String> canPublishWithUnpublishedChanges(String partitionKey, List<ProjectMerged> projects) {
        ProjectService self = self();
        return projects.stream()
                .filter(p -> self.canPublishWithUnpublishedChanges(partitionKey, p))
                .map(ProjectMerged::getId)
                .collect(Collectors.toSet());
    }

    @Transactional(readOnly = true)
    public Set<String> hasUnpublishedChanges(String partitionKey, List<ProjectMerged> projects) {
        ProjectService self = self();
        return projects.stream()
                .filter(p -> self.hasUnpublishedChanges(partitionKey, p.getId()))
                .map(ProjectMerged::getId)
                .collect(Collectors.toSet());
    }

    /**
     * Single-project check used by both set-returning variants through the proxy.
     */
    @Transactional(readOnly = true)
    public boolean hasUnpublishedChanges(String partitionKey, String projectId) {
        return projectsRepository.hasUnpublishedChanges(partitionKey, projectId);
    }

    /**
     * Cloud-only projects take writers from the cloud object; all others read the local table.
     * Either way the result is a new list sorted with projectWriterComparator, company name first
     * and then username.
     */
    @Transactional(readOnly = true)
    public List<ProjectWriter> listProjectWriters(ProjectMerged merged) {
        List<ProjectWriter> writers = null;
        if (merged.isOnlyCloud()) {
            writers = merged.projectOwned().getWriters();
        } else {
            writers = localProjectRepository.listProjectWriters(merged.getPartitionKey(), merged.getId());
        }
        return writers.stream().sorted(projectWriterComparator).collect(Collectors.toList());
    }

    @Transactional(readOnly = true)
    public List<ProjectCompany> listProjectCompanyShareOwner(String partitionKey, String projectId) {
        return localProjectRepository.listProjectCompanyShareOwner(partitionKey, projectId);
    }

    @Transactional(readOnly = true)
    public List<ProjectCompany> listProjectCompanyShareOwnerWithExclusion(
            String partitionKey, String projectId, String filter) {
        return localProjectRepository.listProjectCompanyShareOwnerWithExclusion(partitionKey, projectId, filter);
    }

    /**
     * Builds a minimal Project holding only the check-in fields, with the partition key recorded
     * as the check-in account. The table is written first, and then the cached merged project
     * receives the same date and message.
     */
    public void publishLocalProject(String partitionKey, String projectId,
            Date checkinDate, String checkinMessage) {
        Project project = new Project();
        project.setId(projectId);
        project.setCheckinDate(checkinDate);
        project.setCheckinAccountId(partitionKey);
        project.setCheckinMessage(checkinMessage);
        projectsRepository.publishProject(partitionKey, project);
        localProjectCache.publishProject(partitionKey, projectId,
                checkinDate, checkinMessage);
    }

    /**
     * Asks the cloud whether the listed local projects still match. The result is true when
     * offline and also when the cloud call returns a non-OK status, so only an OK false answer
     * reports a mismatch.
     */
    public boolean clientProjectsMatch(String partitionKey) {
        NetworkStatus networkStatus = NetworkStatusContextHolder.getNetworkStatus();
        if (networkStatus.isOnline()) {
            // && binds tighter than ||. A project is sent when it is not imported and
            // canNotSynchronizeDelete is true, or when it is imported and canNotSynchronize is
            // true.
            List<ClientProject> clientProjects = localProjectCache.getProjects(partitionKey)
                    .stream()
                    .filter(project ->
                            project.canNotSynchronizeDelete() && project.notImported()
                                    || project.isImported() && project.canNotSynchronize())
                    .map(cache -> ClientProject.build(cache.project(), cache.isImported()))
                    .collect(Collectors.toList());
            ServerMode serverMode = ServerModeContextHolder.getServerMode();
            ResponseWrapper<Boolean> checkResponse = projectEndPoint.clientProjectsMatch(partitionKey, clientProjects,
                    serverMode.isOnlineMode());
            if (ResponeStatus.isOK(checkResponse)) {
                return checkResponse.getResponse();
            }
            logger.error("Error checking client projects");
            logger.error(checkResponse.getCode() + ": " + checkResponse.getMessage());
            String message = apiCodeDecoder.decodeMessage(checkResponse);
            // Falls back to the generic I/O message when the decoder returns null.
            logger.error(message == null ? localMessages.projectIOGenericException() : message);
            logger.error("+--------------------------------------------");
        }
        return true;
    }

	@Transactional(readOnly = true)
    public List<String> listAuxPartitionKeyByMissingProject(String table, String projectId) {
        return localProjectRepository.listAuxPartitionKeyByMissingProject(table, projectId);
    }

    public void mergeAuxProjectSettingsData(String fromPartitionKey, String toPartitionKey, String projectId) {
        localProjectRepository.mergeAuxProjectSettingsData(fromPartitionKey, toPartitionKey, projectId);
    }

    public void mergeAuxProjectFilterAndPresetData(String fromPartitionKey, String toPartitionKey, String projectId) {
        localProjectRepository.mergeAuxProjectPresetData(fromPartitionKey, toPartitionKey, projectId);
    }

    /**
     * Spring calls this once at startup. self() needs the stored context.
     */
    @Override
    public void setApplicationContext(ApplicationContext applicationContext) throws BeansException {
        this.applicationContext = applicationContext;
    }

    /**
     * Returns the proxied bean from the context, not this, so calls made through it pick up
     * Spring's transactional handling.
     */
    private ProjectService self() {
        return applicationContext.getBean(ProjectService.class);
    }

    /**
     * Runs an arbitrary query and passes the rows to LogResultHandler. Any Throwable is caught and
     * logged with the query text as the message, so callers never see a failure.
     */
    public void logQuery(String query) {
        try {
            projectsRepository.query(query, new LogResultHandler());
        } catch (Throwable t) {
            logger.error(query, t);
        }
    }
}
