/*
 * Combines the cloud copy and the local copy of one project into a single view, and works out from
 * the server mode, the connection flag, the current identity and the tracked tasks which actions
 * the user may take on it. The setters for the local copy, the project path and the analysis,
 * converter, compressor, cleaner and storage tasks call reComputeActions, which rebuilds the
 * action set from scratch. The can* and canNot* queries then mostly just look that set up.
 * projectOwned decides which copy answers owner, share and writer questions, so the same checks
 * can follow either copy depending on online mode.
 */
package co.melnoria.plantview.local.components;

import co.melnoria.components.time.TimeUtils;
import co.melnoria.plantview.local.components.domain.Identity;
import co.melnoria.plantview.local.components.domain.ProjectImport;
import co.melnoria.plantview.local.components.domain.ProjectPath;
import co.melnoria.plantview.local.components.downloadall.domain.DownloadAllTaskProject;
import co.melnoria.plantview.local.online.ServerMode;
import co.melnoria.projects.domain.Project;
import co.melnoria.projects.domain.ProjectOwned;
import co.melnoria.projects.domain.ProjectWriterListAdapter;
import co.melnoria.tasks.domain.Task;

import java.io.Serializable;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.Set;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Serializable and ordered by creation date, newest first. Most queries expect identity and
 * serverMode to be non-null and at least one of cloud or local to be present.
 */
public class ProjectMerged implements Serializable, Comparable<ProjectMerged> {

	protected static final Logger logger = LoggerFactory.getLogger(ProjectMerged.class);

	private static final long serialVersionUID = 5010329972242369962L;

	/**
	 * Permissions computed into the actions set. Each value is added only by the compute* methods
	 * below.
	 */
	public enum Action {
		READ, EDIT, EDIT_COMPLETE, EDIT_ANALYZE, EDIT_ANALYZE_COMPLETE, EDIT_HANDLE_EXCLUSION, ONLINE_EDIT_MODE,
		PUBLISH, PUBLISH_ADVANCED_MERGE, ADVANCED_MERGE, DELETE, DOWNLOAD, DOWNLOAD_PATH,
		EXPORT, IMPORT, SYNCHRONIZE, SYNCHRONIZE_DELETE, CHANGE_PATH,
		STORAGE_UPLOAD, STORAGE_DOWNLOAD, CLEAN
	};

	/**
	 * Drives most branching: public mode skips most local-service actions, private mode enables
	 * them, and online mode changes which copy projectOwned returns.
	 */
	protected ServerMode serverMode;

	// caution new fields must be added to private constructor.
	protected boolean connected;
	/**
	 * cloud and local are each nullable. Which of them is null selects the cloud-only, local-only
	 * or mixed branch of the connected computation.
	 */
	protected ProjectOwned cloud; // latest cloud version
	protected ProjectOwned local; // latest local version
	/**
	 * Only stored and read here. hasOriginProjectPath checks whether the linked project's folder
	 * exists on disk.
	 */
	protected ProjectMerged origin; // origin project local version for viin import project

	/**
	 * Keyed by "STORE" for uploads and "RETRIEVE" for downloads. The private online-mode
	 * constructor starts it as an empty HashMap, and the public constructor takes the caller's map
	 * as is.
	 */
	protected Map<String, Task> storageTasks;

	protected Task analysisTask;

	/**
	 * Read only by isDownloadingProject, together with downloadAllTask. Changing it does not
	 * recompute actions.
	 */
	protected boolean downloadAllRunning; // master switch for download all synchro management
	protected DownloadAllTaskProject downloadAllTask;

	protected Task cleanerTask;
	protected boolean canUseRecapConverter;
	protected Task recapConverterTask;

	protected boolean canUseE57PvzCompressor;
	protected Task e57PvzCompressorTask;

	protected Identity identity;

	/**
	 * Replaced by a new set on every reComputeActions, so holding on to the returned set gives a
	 * snapshot that later recomputations do not update.
	 */
	protected Set<Action> actions;


	public String getId() {
		return project().getId();
	}

	/**
	 * Present only when built through forOnlineMode. It makes projectOwned prefer the local copy
	 * and lets getExclusionId recognise the bot account.
	 */
	protected String botAccountId = null;
	/**
	 * True while a user-edited local copy stands in for the bot's copy. Set by the constructor
	 * when an edited local project is passed, and by the activate and deactivate methods.
	 */
	protected boolean onlineEditMode = false;

	private Optional<String> botAccountId() {
		return Optional.ofNullable(botAccountId);
	}

	/**
	 * In private mode or online edit mode the user's account is the key; otherwise the bot account
	 * id is used, so it must have been supplied, or Optional.get throws NoSuchElementException.
	 */
	public String getPartitionKey() {
		if (serverMode.isPrivate() || onlineEditMode) return identity.getAccountId();
		return botAccountId().get();
	}

	public String getAccountId() {return identity.getAccountId();}
	public String getName() {
		return project().getName();
	}
	/**
	 * Prefers the local description and falls back to the cloud one, returning null when neither
	 * copy exists.
	 */
	public String getDescription() {
		if (existsLocal()) return local.getDescription();
		else if (existsCloud()) return cloud.getDescription();
		else return null;
	}
	/**
	 * Writes to both copies so they stay consistent whichever one projectOwned later returns.
	 * Actions are not recomputed because they do not depend on the description.
	 */
	public void updateDescription(String newDescription, boolean autoOpen) {
		if (existsCloud()) {
			cloud.setDescription(newDescription);
			cloud.setDescriptionAutoOpen(autoOpen);
		}
		if (existsLocal()) {
			local.setDescription(newDescription);
			local.setDescriptionAutoOpen(autoOpen);
		}
	}

	public boolean isOnlineEditMode() {return onlineEditMode;}
	public boolean canActivateOnlineEditMode() {return actions.contains(Action.ONLINE_EDIT_MODE);}

	public ProjectWriterListAdapter getWriterAdapter() {return projectOwned().writerAdapter();}

	public ProjectOwned local() {
		return local;
	}
	/**
	 * Recomputes actions right away, because almost every action branch depends on whether local
	 * is null and on its folder path.
	 */
	public void local(ProjectOwned local) {
		this.local = local;
		reComputeActions();
	}
	/**
	 * The flag is set before local() runs, so the recomputation inside it already sees online edit
	 * mode.
	 */
	public void onlineEditProjectActivate(ProjectOwned userEditLocalProject) {
		onlineEditMode = true;
		local(userEditLocalProject);
	}
	public void onlineEditProjectDeactivate(ProjectOwned botLocalProject) {
		onlineEditMode = false;
		local(botLocalProject);
	}
	public String localPrettyPrinted() {
		return prettyPrint("LOCAL", local);
	}
	public Path localPath() {
		ProjectPath path = projectPath();
		if (path != null) return path.getPath();
		return null;
	}
	/**
	 * Resolves the local project's folder path against its project path. For example, a project
	 * path of /data and a folder path of p1 give /data/p1. Returns null when there is no project
	 * path, which also covers a missing local copy.
	 */
	public Path localFullPath() {
		Path projectPath = localPath();
		if (projectPath != null) {
			return projectPath.resolve(local().getFolderPath());
		}
		return null;
	}
	public boolean existsLocalFullPath() {
		Path path = localFullPath();
		if (path != null) return Files.exists(path) && Files.isDirectory(path);
		return false;
	}
	/**
	 * True only when the resolved folder exists and is writable, since Files.isWritable returns
	 * false for a missing path.
	 */
	public boolean canDeleteLocalPath() {
		Path path = localFullPath();
		if (path != null) return Files.isWritable(path);
		return false;
	}
	/**
	 * Only ProjectOwnedLocal carries a project path; any other local type, or a null local, yields
	 * null.
	 */
	public ProjectPath projectPath() {
		if (local != null && local instanceof ProjectOwnedLocal) {
			ProjectOwnedLocal localProject = ProjectOwnedLocal.class.cast(local);
			return localProject.getProjectPath();
		}
		return null;
	}
	/**
	 * Ignored when local is not a ProjectOwnedLocal. Otherwise actions are recomputed, because
	 * existsLocalFullPath gates most of them.
	 */
	public void setProjectPath(ProjectPath projectPath) {
		if (local != null && local instanceof ProjectOwnedLocal) {
			ProjectOwnedLocal localProject = ProjectOwnedLocal.class.cast(local);
			localProject.setProjectPath(projectPath);
			reComputeActions();
		}
	}
	public boolean hasProjectPath() {
		return projectPath() != null;
	}
	public boolean isImported() {
		return projectImport().isPresent();
	}
	public boolean notImported() {
		return !isImported();
	}
	/**
	 * An import is recorded only on a ProjectOwnedLocal, so a cloud-only project is never reported
	 * as imported.
	 */
	public Optional<ProjectImport> projectImport() {
		ProjectImport projectImport = null;
		if (local != null && local instanceof ProjectOwnedLocal) {
			ProjectOwnedLocal localProject = ProjectOwnedLocal.class.cast(local);
			projectImport = localProject.getProjectImport();
		}
		return Optional.ofNullable(projectImport);
	}
	public ProjectOwned localOwned() {
		return local;
	}

	public Project cloud() {
		return cloud;
	}
	public ProjectOwned cloudOwned() {
		return cloud;
	}
	public String cloudPrettyPrinted() {
		return prettyPrint("CLOUD", cloud);
	}

	/**
	 * All four conditions must hold: a cloud copy exists, its storage is both active and loaded,
	 * and the current company owns it or has a share that allows download.
	 */
	public boolean hasStorageLoaded() {return Objects.nonNull(cloud) && cloud.isStorageActive() && cloud.isStorageLoaded() && checkDownloadAvailable(cloud) ;}

	public ProjectMerged origin() {return origin;}
	public void origin(ProjectMerged project) {origin = project;};
	/**
	 * False when there is no origin, or when the origin's local folder is missing or is not a
	 * directory.
	 */
	public boolean hasOriginProjectPath() {return origin != null && origin.existsLocalFullPath();}

	public Set<Action> getActions() {
		return actions;
	}

	public boolean isShowControls() {
		return identity.hasRole("ROLE_SHOW_CONTROLS");
	}
	public boolean isHideControls() {
		return !isShowControls();
	}

	public boolean canRead() {
		return actions.contains(Action.READ);
	}
	public boolean canNotRead() {
		return !canRead();
	}

	/**
	 * A running analysis task blocks editing even when EDIT or EDIT_COMPLETE is in the set. The
	 * same guard applies to the other edit and analysis queries below.
	 */
	public boolean canEdit() {
		if (isAnalyzing()) return false;
		return actions.contains(Action.EDIT) || actions.contains(Action.EDIT_COMPLETE);
	}
	public boolean canNotEdit() {
		return !canEdit();
	}

	public boolean canEditComplete() {
		if (isAnalyzing()) return false;
		return actions.contains(Action.EDIT_COMPLETE);
	}
	public boolean canNotEditComplete() {
		return !canEditComplete();
	}
	public boolean canAnalyze() {
		if (isAnalyzing()) return false;
		return actions.contains(Action.EDIT_ANALYZE) || actions.contains(Action.EDIT_ANALYZE_COMPLETE);
	}
	public boolean canAnalyzeComplete() {
		if (isAnalyzing()) return false;
		return actions.contains(Action.EDIT_ANALYZE_COMPLETE);
	}
	public boolean canHandleExclusion() {return actions.contains(Action.EDIT_HANDLE_EXCLUSION);}
	/**
	 * Returns null when the current account is the bot account or the current company owns the
	 * project; otherwise returns the company id. For example, a shared project viewed by another
	 * company yields that company's id.
	 */
	public String getExclusionId() {
		if (botAccountId().map(bot -> bot.equals(identity.getAccountId())).orElse(false) ||
				project().getOwnerId().equals(identity.getCompanyId())) return null;
		return identity.getCompanyId();
	}

	public boolean canPublish() {
		return actions.contains(Action.PUBLISH);
	}
	public boolean canPublishAdvancedMerge() {return actions.contains(Action.PUBLISH_ADVANCED_MERGE);}

	/**
	 * These four ask the writer adapter of the copy chosen by projectOwned, for the current
	 * account.
	 */
	public boolean isPublishSaveModeReplace() {return getWriterAdapter().isPublishSaveModeReplace(identity.getAccountId());}
	public boolean isPublishSaveModeBoth() {return getWriterAdapter().isPublishSaveModeBoth(identity.getAccountId());}
	public boolean isPublishSaveModeUpdate() {return getWriterAdapter().isPublishSaveModeUpdate(identity.getAccountId());}
	public boolean isPublishSaveModeNone() {return getWriterAdapter().isPublishSaveModeNone(identity.getAccountId());}

	public boolean canUseAdvancedMerge() {return actions.contains(Action.ADVANCED_MERGE);}

	public boolean canUseRecapConverter() {return canUseRecapConverter;}
	public boolean canUseE57PvzCompressor() {return canUseE57PvzCompressor;}

	public boolean canDelete() {
		return actions.contains(Action.DELETE);
	}

	public boolean canDownload() {
		return actions.contains(Action.DOWNLOAD);
	}
	public boolean canDownloadPath() {
		return actions.contains(Action.DOWNLOAD_PATH);
	}

	public boolean canExport() {
		return actions.contains(Action.EXPORT);
	}
	public boolean canNotExport() {
		return !actions.contains(Action.EXPORT);
	}

	public boolean canImport() {
		return actions.contains(Action.IMPORT);
	}

	public boolean canSynchronize() {return actions.contains(Action.SYNCHRONIZE); }
	public boolean canNotSynchronize() {return !canSynchronize(); }

	public boolean canSynchronizeDelete() {return actions.contains(Action.SYNCHRONIZE_DELETE); }
	public boolean canNotSynchronizeDelete() {return !canSynchronizeDelete(); }

	public boolean isOnlineSynchronize() {return serverMode.isPublic() && canSynchronize();}
	public boolean notOnlineSynchronize() {return !isOnlineSynchronize();}

	public boolean canChangePath() {
		return actions.contains(Action.CHANGE_PATH);
	}
	/**
	 * True only when CHANGE_PATH is the sole action, for example a mixed project in private mode
	 * whose local folder is missing.
	 */
	public boolean canChangePathOnly() {
		return actions.size() == 1 && actions.contains(Action.CHANGE_PATH);
	}

	public boolean canStorageDownload() {return actions.contains(Action.STORAGE_DOWNLOAD);}
	public boolean canNotStorageDownload() {return !canStorageDownload();}
	public boolean canStorageUpload() {return actions.contains(Action.STORAGE_UPLOAD);}
	public boolean canNotStorageUpload() {return !canStorageUpload();}

	public boolean canClean() {return actions.contains(Action.CLEAN);}

	/**
	 * Only the owner, or a share recipient whose share is out and not in an expired lock,
	 * qualifies. A path can then be assigned when none exists and downloading to a path is allowed
	 * or the mode is public, or when a local copy exists but its folder is missing.
	 */
	public boolean canAutoAssignPath() {
		ProjectOwned owned = projectOwned();
		if (isOwnedByCurrentAccount(owned) ||
				(isSharedToCurrentAccount(owned) && isShareOut() && isNotShareExpiredLock())) {
			return (projectPath() == null && (canDownloadPath() || serverMode.isPublic())) || (existsLocal() && !existsLocalFullPath());
		}
		return false;
	}
	/**
	 * Needs both the master switch and a task in the INIT or WORKING state; a finished task or a
	 * switched-off flag returns false.
	 */
	public boolean isDownloadingProject() {
		return downloadAllRunning && downloadAllTask != null &&
				(downloadAllTask.getState().equals(DownloadAllTaskProject.State.INIT) ||
						downloadAllTask.getState().equals(DownloadAllTaskProject.State.WORKING));
	}

	public boolean isShared() {return projectOwned().shareAdapter().isSharedTo(identity.getCompanyId());}
	public boolean notShared() {return !isShared();}

	public boolean isShareActive() {return projectOwned().shareAdapter().isShareActive(identity.getCompanyId());}
	public boolean noShareActive() {return !isShareActive();}

	public boolean isShareOut() {return projectOwned().getOwner().isShareOut();}
	public boolean noShareOut() {return !isShareOut();}

	public boolean isShareExpiredLock() {return projectOwned().getOwner().isExpiredLock();}
	public boolean isNotShareExpiredLock() {return !isShareExpiredLock();}

	/**
	 * True only when none of the analysis, storage, cleaner, converter or compressor jobs is busy.
	 * Storage counts as busy while cancelling too.
	 */
	public boolean canUseServicing() {
		return (!isAnalyzing() && !isStorageWorking() && !isCleanerWorking() && !isRecapConverterRunning() && !isE57PvzCompressorRunning());
	}
	/**
	 * Needs both copies, an existing local folder and active storage. It is also refused while
	 * SYNCHRONIZE is in the action set, so a pending sync must be resolved first.
	 */
	public boolean canUseStorageServices() {
		if (canUseServicing() && isBoth() && existsLocalFullPath() && projectOwned().isStorageActive()) {
			return canNotSynchronize();
		} else return false;
	}
	public boolean canUseCleanerServices() {return  canUseServicing() && existsLocalFullPath() && canNotSynchronize();}

	/**
	 * Unlike canUseStorageServices, this does not consult running tasks or the sync state.
	 */
	public boolean canSyncAndDownload() {
		return isBoth() && existsLocalFullPath() && projectOwned().isStorageActive() && checkDownloadAvailable(projectOwned());
	}

	public boolean isOnlyCloud() {return cloud != null && local == null;}
	public boolean existsCloud() {return cloud != null;}
	public boolean isOnlyLocal() {return local != null && cloud == null;}
	public boolean existsLocal() {return local != null;}
	public boolean isBoth() {return cloud != null && local != null;}

	/**
	 * Only meaningful when both copies exist; otherwise it reports no mismatch.
	 */
	public boolean isPublishDateMismatch() {
		if (isBoth()) return TimeUtils.isNotEqual(cloud().getCheckinDate(), local().getCheckinDate());
		else return false;
	}

	public Task lastAnalysisTask() {return analysisTask;}
	public void lastAnalysisTask(Task task) {
		analysisTask = task;
		reComputeActions();
	}
	public boolean isAnalyzing() {return analysisTask != null && analysisTask.isRunning();}

	public Task lastRecapConverterTask() {return recapConverterTask;}
	public void lastRecapConverterTask(Task task) {
		recapConverterTask = task;
		reComputeActions();
	}
	public boolean isRecapConverterRunning() {return recapConverterTask != null && recapConverterTask.isRunning();}

	public Task lastE57PvzCompressorTask() {return e57PvzCompressorTask;}
	public void lastE57PvzCompressorTask(Task task) {
		e57PvzCompressorTask = task;
		reComputeActions();
	}
	public boolean isE57PvzCompressorRunning() {return e57PvzCompressorTask != null && e57PvzCompressorTask.isRunning();}

	public boolean isDownloadAllRunning() {return downloadAllRunning;}
	public void setDownloadAllRunning(boolean newDownloadAllRunning) {
		downloadAllRunning = newDownloadAllRunning;
	}
	public DownloadAllTaskProject lastDownloadAllTask() {return downloadAllTask;}
	public void lastDownloadAllTask(DownloadAllTaskProject task) {downloadAllTask = task;}
	public boolean isDownloadAllWorking() {return downloadAllTask != null && downloadAllTask.getState().equals(DownloadAllTaskProject.State.WORKING);}

	public boolean isStorageActive() {return projectOwned().isStorageActive();}
	public boolean isDownloadAvailable() {return isStorageActive() && checkDownloadAvailable(projectOwned());}
	/**
	 * Reads the task stored under the "STORE" key. Setting one replaces the previous upload task
	 * and recomputes actions, because a running upload blocks servicing actions.
	 */
	public Task lastUploadTask() {return storageTasks.get("STORE");}
	public void lastUploadTask(Task task) {
		storageTasks.put("STORE", task);
		reComputeActions();
	}
	public Task lastDownloadTask() {return storageTasks.get("RETRIEVE");}
	public void lastDownloadTask(Task task) {
		storageTasks.put("RETRIEVE", task);
		reComputeActions();
	}
	public boolean isStorageWorking() {return isStorageUploading() || isStorageDownloading();}
	/**
	 * RUNNING and CANCELLING both count as working, so actions stay blocked until a cancellation
	 * has finished.
	 */
	public boolean isStorageUploading() {
		Task task = lastUploadTask();
		return task != null && (task.getState().equals(Task.State.RUNNING) || task.getState().equals(Task.State.CANCELLING));
	}
	public boolean isStorageDownloading() {
		Task task = lastDownloadTask();
		return task != null && (task.getState().equals(Task.State.RUNNING) || task.getState().equals(Task.State.CANCELLING));
	}
	/**
	 * When both are busy, the download is reported first.
	 */
	public Task currentStorageTask() {
		if (isStorageDownloading()) return lastDownloadTask();
		else if (isStorageUploading()) return lastUploadTask();
		else return null;
	}
	public Task lastCleanerTask() {return cleanerTask; }
	/**
	 * Unlike the storage checks, only the RUNNING state counts here.
	 */
	public boolean isCleanerWorking() {return cleanerTask != null && cleanerTask.getState().equals(Task.State.RUNNING); }
	public void lastCleanerTask(Task task) {
		cleanerTask = task;
		reComputeActions();
	}
	public boolean isTaskWorking() {return currentTask()!=null;}
	/**
	 * The order sets the priority when several tasks run at once: analysis, then cleaner,
	 * converter, compressor, download and upload.
	 */
	public Task currentTask() {
		if (isAnalyzing()) return analysisTask;
		else if (isCleanerWorking()) return cleanerTask;
		else if (isRecapConverterRunning()) return recapConverterTask;
		else if (isE57PvzCompressorRunning()) return e57PvzCompressorTask;
		else if (isStorageDownloading()) return lastDownloadTask();
		else if (isStorageUploading()) return lastUploadTask();
		else return null;
	}

	public Double getAltitude() { return project().getLocation().getAlt(); }

	public Project getProject() {
		return project();
	}
	public Project project() {
		return projectOwned();
	}
	/**
	 * In online mode with a bot account and no edit session, the local copy wins and the cloud
	 * copy is the fallback. In every other case the cloud copy wins. Returns null only when both
	 * copies are null.
	 */
	public ProjectOwned projectOwned() {
		if (serverMode.isOnlineMode() && botAccountId().isPresent() && !onlineEditMode) {
			return Optional.ofNullable(local).orElse(cloud);
		}
		return Optional.ofNullable(cloud).orElse(local);
	}

	/**
	 * Always taken from the local copy, null when there is none, independent of projectOwned.
	 */
	public Date getProjectListCheckinDate() {
		return Optional.ofNullable(local).map(Project::getCheckinDate).orElse(null);
	}
	public String getProjectListCheckinMessage() {
		return Optional.ofNullable(local).map(Project::getCheckinMessage).orElse(null);
	}

	/**
	 * Produces a line starting with CRLF, for example "CLOUD missing", or the head followed by id,
	 * name and folder path in angle markers and the check-in date.
	 */
	private String prettyPrint(String head, Project project) {
		StringBuilder builder = new StringBuilder("\r\n");
		builder.append(head);
		if (project == null) builder.append(" missing");
		else {
			builder
					.append(" #").append(project.getId())
					.append(" >").append(project.getName()).append("<")
					.append(" >").append(project.getFolderPath()).append("<");
			builder.append(" published[").append(prettyDate(project.getCheckinDate())).append("]");
		}
		return builder.toString();
	}

	/**
	 * Formats as year-month-day hour:minute:second.milliseconds, with an empty string for a null
	 * date.
	 */
	private String prettyDate(Date date) {
		return  (date == null)
				? ""
				: String.format("%1$tY-%1$tm-%1$td %1$tH:%1$tM:%1$tS.%1$tL", date);
	}

	/**
	 * Builds a connected view for online mode. A non-null editLocal replaces cloudLocal as the
	 * local copy and switches online edit mode on.
	 */
	public static ProjectMerged forOnlineMode(ServerMode serverMode,
											  ProjectOwned cloud, ProjectOwned cloudLocal,
											  ProjectOwned editLocal, Identity identity, String botAccountId) {
		return new ProjectMerged(serverMode, cloud, cloudLocal, editLocal, identity, botAccountId);
	}
	/**
	 * No edited local copy and no bot account are passed, so online edit mode starts off and
	 * projectOwned prefers the cloud copy. Actions are computed only after the delegate has set
	 * every field.
	 */
	public ProjectMerged(ServerMode serverMode, boolean connected, ProjectOwned cloudProject, ProjectOwned localProject,
						  Task analysisTask, DownloadAllTaskProject downloadAllTask, Map<String, Task> storageTasks,
						  Task cleanerTask, Task recapConverterTask, Task e57PvzCompressorTask,
						  Identity identity,
						  boolean downloadAllRunning, boolean canUseRecapConverter,
						  boolean canUseE57PvzCompressor) {
		this(serverMode, connected, cloudProject, localProject, null, analysisTask, downloadAllTask,
				storageTasks, cleanerTask, recapConverterTask, e57PvzCompressorTask, identity, null,
				downloadAllRunning, canUseRecapConverter, canUseE57PvzCompressor);
		reComputeActions();
	}
	/**
	 * Starts connected, with an empty storage task map, no tasks, and converter, compressor and
	 * download-all switched off.
	 */
	private ProjectMerged(ServerMode serverMode, ProjectOwned cloud, ProjectOwned cloudLocal, ProjectOwned editLocal,
						  Identity identity, String botAccountId) {
		this(serverMode, true, cloud, cloudLocal, editLocal,
				null, null, new HashMap<String, Task>(), null, null, null,
				identity, botAccountId,
				false, false, false);
		reComputeActions();
	}
	/**
	 * Assigns fields only. Both public entry points call reComputeActions afterwards, because the
	 * action rules read almost all of these fields.
	 */
	private ProjectMerged(ServerMode serverMode, boolean connected, ProjectOwned cloudProject, ProjectOwned localProject,
						  ProjectOwned editedLocalProject,
						  Task analysisTask, DownloadAllTaskProject downloadAllTask, Map<String, Task> storageTasks,
						  Task cleanerTask, Task recapConverterTask, Task e57PvzCompressorTask,
						  Identity identity, String botAccountId, boolean downloadAllRunning,
						  boolean canUseRecapConverter, boolean canUseE57PvzCompressor) {

		this.serverMode = serverMode;
		this.connected = connected;

		cloud = cloudProject;

		// The edited copy takes the place of the plain local copy when given, and onlineEditMode
		// below mirrors that choice.
		local = Optional.ofNullable(editedLocalProject).orElse(localProject);

		this.analysisTask = analysisTask;
		this.downloadAllTask = downloadAllTask;
		this.storageTasks = storageTasks;

		this.cleanerTask = cleanerTask;
		this.canUseRecapConverter = canUseRecapConverter;
		this.recapConverterTask = recapConverterTask;

		this.canUseE57PvzCompressor = canUseE57PvzCompressor;
		this.e57PvzCompressorTask = e57PvzCompressorTask;

		this.identity = identity;

		this.botAccountId = botAccountId;
		this.onlineEditMode = editedLocalProject != null;

		this.downloadAllRunning = downloadAllRunning;
	}

	/**
	 * Starting from an empty set matters because computeEditing and the service checks read
	 * actions while it is being filled.
	 */
	public void reComputeActions() {
		actions = new HashSet<>();
		computeActions();
	}

	private void computeActions() {
		if (connected) computeConnectedActions();
		else computeOfflineActions();
	}

	/**
	 * Chooses the cloud-only, local-only or mixed rules by which copy is missing. With both
	 * missing, the cloud-only rules run and projectOwned returns null.
	 */
	private void computeConnectedActions() {
		if (local == null) computeConnectedCloudActions();
		else if (cloud == null) computeConnectedLocalActions();
		else computeConnectedMixedActions();
	}

	/**
	 * A cloud-only project gets at most DOWNLOAD_PATH, and nothing in public mode.
	 */
	private void computeConnectedCloudActions() {
		if (serverMode.isPublic()) return;
		ProjectOwned project = projectOwned();
		if (isOwnedByCurrentAccount(project) || isSharedToCurrentAccount(project)) {
			actions.add(Action.DOWNLOAD_PATH);
		}
	}
	/**
	 * A local copy with no cloud counterpart and no import record is offered only
	 * SYNCHRONIZE_DELETE, in any mode.
	 */
	private void computeConnectedLocalActions() {
		if (isImported()) {
			if (serverMode.isPublic()) return;
			computeProjectImported(projectOwned());
		}
		else {
			logger.info("Sync delete: only local -> "+localPrettyPrinted());
			actions.add(Action.SYNCHRONIZE_DELETE);
		}
	}
	/**
	 * With both copies present, an imported project gets only SYNCHRONIZE and DELETE. A regular
	 * one gets its actions only when its local folder exists; otherwise only CHANGE_PATH, outside
	 * public mode.
	 */
	private void computeConnectedMixedActions() {
		if (isImported()) {
			if (serverMode.isPublic()) return;
			logger.info("Sync imported: -> "+localPrettyPrinted());

			actions.add(Action.SYNCHRONIZE);
			actions.add(Action.DELETE);
		}
		else {
			ProjectOwned project = projectOwned();

			if (existsLocalFullPath()) {
				// computeReading must run before the storage and cleaner checks, because it may
				// add SYNCHRONIZE, and both services are refused while that action is present.
				computeReading(project, true);
				computeEditing(project);
				computeDataMove(project);
				computeAdvancedMerge(project);

				// Publishing needs assignment, the publish role matching ownership or share, an
				// active publish flag for this account, and either a non-online mode or an online
				// edit session.
				if (assignedToCurrentAccount(project) &&
					((isOwnedByCurrentAccount(project) && identity.hasRole("ROLE_PUBLISH_PROJECT")) ||
					(isSharedToCurrentAccount(project) && identity.hasRole("ROLE_PUBLISH_SHARE"))) &&
					project.writerAdapter().isPublishActive(identity.getAccountId()) && (serverMode.notOnlineMode() || onlineEditMode)) {
					actions.add(Action.PUBLISH);
				}
				// Public mode stops here, so storage, cleaning and path changes are never offered
				// there.
				if (serverMode.isPublic()) return;

				// Upload additionally needs the edit to be complete and publishing active for this
				// account. Download needs only ownership or an active share that allows download.
				if (canUseStorageServices() && isShowControls()) {
					if (assignedToCurrentAccount(project) &&
						project.writerAdapter().isEditComplete(identity.getAccountId()) &&
						project.writerAdapter().isPublishActive(identity.getAccountId()) &&
						checkDownloadAvailable(project)) {
						actions.add(Action.STORAGE_UPLOAD);
					}
					if (isOwnedByCurrentAccount(project) || isSharedToCurrentAccount(project)) {
						if (checkDownloadAvailable(project)) {
							actions.add(Action.STORAGE_DOWNLOAD);
						}
					}
				}

				if (canUseCleanerServices() && isShowControls()) {
					actions.add(Action.CLEAN);
				}

				if (canUseServicing()) {
					actions.add(Action.CHANGE_PATH);
				}
			}
			else {
				if (serverMode.isPublic()) return;
				actions.add(Action.CHANGE_PATH);
			}
		}
	}

	/**
	 * Offline, an imported project uses the import rules. A project with an existing folder gets
	 * reading, editing and data-move actions, plus servicing actions outside public mode. A
	 * project without a folder gets only DELETE, plus CHANGE_PATH in private mode.
	 */
	private void computeOfflineActions() {
		if (isImported()) {
			if (serverMode.isPublic()) return;
			computeProjectImported(projectOwned());
		}
		else if (existsLocalFullPath()) {
			ProjectOwned project = projectOwned();

			// Passing false keeps SYNCHRONIZE and DOWNLOAD out, since both need the cloud.
			computeReading(project, false);
			computeEditing(project);
			computeDataMove(project);
			computeAdvancedMerge(project);

			if (serverMode.isPublic()) return;

			if (canUseCleanerServices() && serverMode.isPrivate() && isShowControls()) actions.add(Action.CLEAN);

			// DELETE is offered outside public mode, but only when no task is busy; CHANGE_PATH
			// additionally requires private mode.
			if (canUseServicing()) {
				if (serverMode.isPrivate()) actions.add(Action.CHANGE_PATH);
				actions.add(Action.DELETE);
			}
		}
		else {
			if (serverMode.isPrivate()) actions.add(Action.CHANGE_PATH);
			actions.add(Action.DELETE);
		}
	}

	/**
	 * CHANGE_PATH and DELETE are added even when the folder is missing, so the user can relocate
	 * or drop a broken import. Reading, export and import need the folder to exist.
	 */
	private void computeProjectImported(ProjectOwned project) {
		if (serverMode.isPublic()) return;

		if (existsLocalFullPath()) {
			actions.add(Action.READ);
			computeEditing(project);

			actions.add(Action.EXPORT);
			actions.add(Action.IMPORT);
			if (canUseCleanerServices() && isShowControls()) {
				actions.add(Action.CLEAN);
			}
		}
		actions.add(Action.CHANGE_PATH);
		actions.add(Action.DELETE);
	}

	/**
	 * READ needs a non-expired lock on the identity. When connected in private mode or an online
	 * edit session, differing check-in dates between cloud and local add SYNCHRONIZE, and equal
	 * dates add DOWNLOAD instead.
	 */
	private void computeReading(ProjectOwned project, boolean connected) {
		if (isOwnedByCurrentAccount(project) || isSharedToCurrentAccount(project)) {
			if (identity.isNotExpiredLock()) actions.add(Action.READ);
			if (connected && (serverMode.isPrivate() || onlineEditMode)) {
				if (TimeUtils.isNotEqual(cloud().getCheckinDate(), local().getCheckinDate())) {
					actions.add(Action.SYNCHRONIZE);
				}
				else {
					actions.add(Action.DOWNLOAD);
				}
			}
		}
	}

	/**
	 * EDIT_COMPLETE is added before canEditComplete is checked, so that check sees the result of
	 * this same pass. In public mode outside an edit session, only ONLINE_EDIT_MODE is offered and
	 * the follow-up checks find no EDIT_COMPLETE.
	 */
	private void computeEditing(ProjectOwned project) {
		if (assignedToCurrentAccount(project)) {
			if (serverMode.isPublic() && !onlineEditMode) {
				actions.add(Action.ONLINE_EDIT_MODE);
			} else if (serverMode.isPrivate() || onlineEditMode) {
				if (project.writerAdapter().isEditComplete(identity.getAccountId())) actions.add(Action.EDIT_COMPLETE);
				else actions.add(Action.EDIT);
			}

			if (canEditComplete()) {
				if (serverMode.isPrivate()) {
					// Analysis actions are offered in private mode only. EDIT_ANALYZE_COMPLETE is
					// added when analysis is both enabled and complete, and EDIT_ANALYZE when it
					// is only enabled.
					if (project.writerAdapter().isAnalyze(identity.getAccountId()) &&
							project.writerAdapter().isAnalyzeComplete(identity.getAccountId())) {
						actions.add(Action.EDIT_ANALYZE_COMPLETE);
					}
					else if (project.writerAdapter().isAnalyze(identity.getAccountId())) {
						actions.add(Action.EDIT_ANALYZE);
					}
				}
				if (isOwnedByCurrentAccount(project)) {
					actions.add(Action.EDIT_HANDLE_EXCLUSION);
				}
			}
		} else if (identity.hasRole("ROLE_MOCK_EDIT")) {
			actions.add(Action.EDIT);
		}
	}
	private boolean skipExchangeForOnlineMode() {return serverMode.isOnlineMode() && !onlineEditMode;}
	/**
	 * In online mode outside an edit session, the method returns before adding EXPORT. Any online
	 * mode returns before IMPORT, so import is never offered online. An unassigned owner whose
	 * identity is in an expired lock may still export.
	 */
	private void computeDataMove(ProjectOwned project) {
		if (assignedToCurrentAccount(project)) {
			if (project.writerAdapter().isCanExport(identity.getAccountId()) &&
					((isOwnedByCurrentAccount(project) && identity.hasRole("ROLE_EXPORT_PROJECT")) ||
					(isSharedToCurrentAccount(project) && identity.hasRole("ROLE_EXPORT_SHARE")))) {
				if (skipExchangeForOnlineMode()) return;
				actions.add(Action.EXPORT);
			}
			if (serverMode.isOnlineMode()) return;

			if (project.writerAdapter().isCanImport(identity.getAccountId()) &&
					((isOwnedByCurrentAccount(project) && identity.hasRole("ROLE_IMPORT_PROJECT")) ||
					(isSharedToCurrentAccount(project) && identity.hasRole("ROLE_IMPORT_SHARE")))) {
				actions.add(Action.IMPORT);
			}
		}
		else if (identity.isExpiredLock() && isOwnedByCurrentAccount(project)) {
			actions.add(Action.EXPORT);
		}
	}
	/**
	 * Both merge actions need assignment and either private mode or an online edit session. Each
	 * then needs its own role, matched to ownership or share, and its own writer-adapter flag for
	 * this account.
	 */
	private void computeAdvancedMerge(ProjectOwned project) {
		if (assignedToCurrentAccount(project) && (serverMode.isPrivate() || onlineEditMode)) {
			if ((isOwnedByCurrentAccount(project) && identity.hasRole("ROLE_PUBLISH_PROJECT")) ||
					(isSharedToCurrentAccount(project) && identity.hasRole("ROLE_PUBLISH_SHARE"))) {
				if (project.writerAdapter().isPublishSaveModeBoth(identity.getAccountId())) {
					actions.add(Action.PUBLISH_ADVANCED_MERGE);
				}
			}
			if ((isOwnedByCurrentAccount(project) && identity.hasRole("ROLE_ADVANCED_MERGE")) ||
					(isSharedToCurrentAccount(project) && identity.hasRole("ROLE_ADVANCED_MERGE_SHARE"))) {
				if (project.writerAdapter().isAdvancedMerge(identity.getAccountId())) {
					actions.add(Action.ADVANCED_MERGE);
				}
			}
		}
	}

	public boolean isOwnedByCurrentAccount() {return isOwnedByCurrentAccount(projectOwned());}
	/**
	 * Ownership compares the project's owner with the identity's company id, not its account id.
	 */
	public boolean isOwnedByCurrentAccount(ProjectOwned project) {
		return project.getOwnerId().equals(identity.getCompanyId());
	}

	public boolean isSharedToCurrentAccount() {return isSharedToCurrentAccount(projectOwned());}
	/**
	 * A share counts only while the identity is not in an expired lock and the share is active for
	 * its company.
	 */
	public boolean isSharedToCurrentAccount(ProjectOwned project) {
		return identity.isNotExpiredLock() && project.shareAdapter().isShareActive(identity.getCompanyId());
	}

	public boolean isSharedDownloadAvailable(ProjectOwned project) {
		return project.shareAdapter().isDownloadAvailable(identity.getCompanyId());
	}
	public boolean isSharedToCurrentAccountAndDownloadAvailable(ProjectOwned project) {
		return isSharedToCurrentAccount(project) && isSharedDownloadAvailable(project);
	}
	/**
	 * Assignment in the writer adapter is not enough: the account also needs the create role as
	 * owner or the edit-share role as share recipient.
	 */
	public boolean assignedToCurrentAccount(ProjectOwned project) {
		if (project.writerAdapter().isAssignedTo(identity.getAccountId())) {
			return (isOwnedByCurrentAccount(project) && identity.hasRole("ROLE_CREATE_PROJECT")) ||
					(isSharedToCurrentAccount(project) && identity.hasRole("ROLE_EDIT_SHARE"));
		}
		return false;
	}

	/**
	 * Owners can always download. Share recipients can download only when their share allows it.
	 */
	private boolean checkDownloadAvailable(ProjectOwned project) {
		return isOwnedByCurrentAccount(project) || isSharedToCurrentAccountAndDownloadAvailable(project);
	}

	/**
	 * Negating the comparison sorts newer create dates first. For example, a project created later
	 * than o returns a negative value and comes before it.
	 */
	@Override
	public int compareTo(ProjectMerged o) {
		return -1*project().getCreateDate().compareTo(o.project().getCreateDate());
	}
	/**
	 * Strips each part's leading CRLF and joins the two parts with a single CRLF, cloud first.
	 */
	@Override
	public String toString() {
		StringBuilder builder = new StringBuilder();

		builder.append(cloudPrettyPrinted().replace("\r\n", ""));
		builder.append("\r\n");
		builder.append(localPrettyPrinted().replace("\r\n", ""));
		return builder.toString();
	}
}
