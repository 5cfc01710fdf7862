/*
 * Holds per-account in-memory caches, each keyed by a partition key: the merged project list, the
 * downloadable projects, the download-all analysis, and per-project analysis contexts, storage
 * projects, storage elements and file lists. Merged project lists are changed in place while
 * holding the lock of the list object itself, so readers that lock the same list see a consistent
 * view. getProject adds share-state checks and throws when a project is missing, while
 * getProjectSafe returns null. The clear methods drop one project's storage entries, one account's
 * project lists, or everything cached for an account.
 */
package co.melnoria.plantview.local.components.session;

import co.melnoria.components.structure.list.Lists;
import co.melnoria.components.structure.map.Map2Map;
import co.melnoria.plantview.local.components.ProjectMerged;
import co.melnoria.plantview.local.components.analyzer.engine.AnalyzerContext;
import co.melnoria.plantview.local.components.downloadall.service.DownloadAllProjectService;
import co.melnoria.plantview.local.components.exceptions.ProjectMergedShareOutFreeException;
import co.melnoria.plantview.local.components.exceptions.ProjectNotAvailableOnlineException;
import co.melnoria.plantview.local.components.exceptions.ProjectNotFoundException;
import co.melnoria.plantview.local.components.service.ServerModeInfoService;
import co.melnoria.plantview.local.i18n.LocalMessages;
import co.melnoria.projects.domain.BaseBucketElement;
import co.melnoria.projects.domain.BucketElement;
import co.melnoria.storage.components.entries.FileEntry;
import co.melnoria.storage.domain.StorageElement;
import co.melnoria.storage.domain.StorageProject;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.OptionalInt;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.function.Function;
import java.util.function.Predicate;
import java.util.stream.Collectors;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

@Component
public class LocalProjectCache implements Serializable {

    private static final long serialVersionUID = 1165834710066299881L;

    @Autowired
    private LocalMessages messages;

    @Autowired
    private ServerModeInfoService modeInfoService;

    /**
     * Maps each partition key to its merged projects; the stored list object is also the lock that
     * putProject, removeProject, getProjectSafe and getProjectsRaw synchronize on.
     */
    private ConcurrentHashMap<String, List<ProjectMerged>> projectsCache = new ConcurrentHashMap<>();

    public void putProjects(String partitionKey, List<ProjectMerged> projects) {
        // Stores the given list itself, so it must allow set and add if putProject or
        // removeProject later run for this key; the new list also replaces the lock object for
        // later callers.
        projectsCache.put(partitionKey, projects);
    }

    public void putProject(String partitionKey, ProjectMerged project) {
        // getProjects creates an empty list when the key is absent, so an upsert into an unknown
        // account starts a new list.
        List<ProjectMerged> projects = getProjects(partitionKey);
        synchronized (projects) {
            // Replaces a project with the same id in place to keep its position, otherwise appends
            // it.
            OptionalInt index = Lists.indexOf(projects, p -> p.getId().equals(project.getId()));
            if (index.isPresent()) {
                projects.set(index.getAsInt(), project);
            } else {
                projects.add(project);
            }
        }
    }

    public void removeProject(String partitionKey, String projectId) {
        List<ProjectMerged> projects = getProjects(partitionKey);
        synchronized (projects) {
            // indexOf yields an OptionalInt, so remove receives an int and removes by position,
            // not by equality; an unknown id leaves the list unchanged.
            Lists.indexOf(projects, p -> p.getId().equals(projectId))
                    .ifPresent(i -> {
                        ProjectMerged merged = projects.remove(i);
                    });
        }
    }

    public List<ProjectMerged> getProjects(String partitionKey) {
        // computeIfAbsent makes sure each key gets a single list instance even when callers race,
        // which the per-list locking relies on.
        return projectsCache.computeIfAbsent(partitionKey, k -> new ArrayList<>());
    }

    public ProjectMerged getProject(String partitionKey, String projectId) {
        ProjectMerged merged = getProjectSafe(partitionKey, projectId);
        if (merged != null) {
            // Cas d'un projet partagé sur le cloud, et pas disponible en retour en local-free
            if (merged.isShared() && (merged.noShareOut() || merged.isShareExpiredLock())) {
                throw new ProjectMergedShareOutFreeException(merged);
            }
            return merged;
        }
        // No cached project: online mode raises the "not available online" exception, otherwise a
        // not-found exception carrying the localized message.
        if (modeInfoService.isOnlineMode()) {
            throw new ProjectNotAvailableOnlineException(null);
        }
        throw new ProjectNotFoundException(messages.projectLocalNotFound());
    }

    public String getProjectPartitionKey(String partitionKey, String projectId) {
        // Both accessors go through getProject, so they throw for missing or share-locked projects
        // instead of returning null.
        return getProject(partitionKey, projectId).getPartitionKey();
    }

    public String getProjectExclusionId(String partitionKey, String projectId) {
        return getProject(partitionKey, projectId).getExclusionId();
    }

    /**
     * Returns null instead of throwing and applies no share-state filter.
     */
    public ProjectMerged getProjectSafe(String partitionKey, String projectId) {
        List<ProjectMerged> projects = getProjects(partitionKey);
        Optional<ProjectMerged> projectMerged;
        synchronized (projects) {
            projectMerged = projects.stream()
                    .filter(p -> p.getId().equals(projectId)).findFirst();
        }
        return projectMerged.orElse(null);
    }

    public List<ProjectMerged> getProjectsRaw(String partitionKey) {
        // Uses get rather than getProjects, so an unknown key returns null instead of creating an
        // empty entry.
        List<ProjectMerged> projects = projectsCache.get(partitionKey);
        if (projects != null) {
            synchronized (projects) {
                // Returns a new filtered list built under the lock; && binds before ||, so a
                // project is kept when it is unshared, or shared out with a share lock that has
                // not expired.
                projects = projects.stream()
                        .filter(pm -> pm.notShared()
                                || pm.isShareOut() && pm.isNotShareExpiredLock())
                        .collect(Collectors.toList());
            }
        }
        return projects;
    }

    /**
     * Marque le project comme publié
     *
     * @param partitionKey : le compte proprio du projet (qui fait la publication)
     * @param projectId
     */
    public void publishProject(String partitionKey, String projectId, Date checkinDate, String checkinMessage) {
        // getProject throws for missing or share-locked projects, so only accessible projects are
        // marked as published.
        ProjectMerged merged = getProject(partitionKey, projectId);
        if (merged != null) {
            merged.cloud().setCheckinAccountId(partitionKey); // TODO : et si l'utilisateur current ne fait pas parti de la company du projet
            merged.cloud().setCheckinDate(checkinDate);
            merged.cloud().setCheckinMessage(checkinMessage);
            // The cloud side is always updated; the local side only when the project has a local
            // copy.
            if (merged.local() != null) {
                merged.local().setCheckinAccountId(partitionKey);
                merged.local().setCheckinDate(checkinDate);
                merged.local().setCheckinMessage(checkinMessage);
            }
            // Recomputed after the checkin fields change, since the available actions are derived
            // from the project's state.
            merged.reComputeActions();
        }
    }


    //======================================================================================================
    // Downloadable Projects
    //======================================================================================================

    private ConcurrentHashMap<String, List<ProjectMerged>> downloadablesCache = new ConcurrentHashMap<>();

    public void putDownloadables(String partitionKey, List<ProjectMerged> downloadables) {
        // Replaces the whole downloadable list for the account.
        downloadablesCache.put(partitionKey, downloadables);
    }

    public List<ProjectMerged> getDownloadables(String partitionKey) {
        List<ProjectMerged> downloadables = downloadablesCache.get(partitionKey);
        // An unknown account yields an empty list, so callers can stream the result without a null
        // check.
        return (downloadables == null) ? Collections.emptyList() : downloadables;
    }

    public ProjectMerged getDownloadable(String partitionKey, String projectId) {
        List<ProjectMerged> downloadables = getDownloadables(partitionKey);
        // Reads the list without locking, unlike the merged project list.
        Optional<ProjectMerged> projectMerged = downloadables.stream()
                .filter(p -> p.getId().equals(projectId)).findFirst();
        return projectMerged.orElse(null);
    }


    public List<String> getDownloadableCompanyIds(String partitionKey, String companyId) {
        List<ProjectMerged> downloadables = getDownloadables(partitionKey);
        // Owner ids other than companyId, without repeats, in first-seen order: owners A, B, A, C
        // with companyId B give [A, C].
        return downloadables.stream()
                .filter(p -> !p.cloud().getOwnerId().equals(companyId))
                .map(p -> p.cloud().getOwnerId())
                .distinct().collect(Collectors.toList());
    }

    public List<String> getDownloadableCompanyCodes(String partitionKey, String companyId) {
        List<ProjectMerged> downloadables = getDownloadables(partitionKey);
        // Maps each downloadable to its owner's secret and drops repeats; companyId is not used.
        return downloadables.stream()
                .map(p -> p.projectOwned().getOwner().getSecret())
                .distinct().collect(Collectors.toList());
    }


    //======================================================================================================
    // Analyse de DownloadAll
    //======================================================================================================

    private ConcurrentHashMap<String, DownloadAllProjectService.DownloadAllAnalysis> downloadAllAnalysisCache = new ConcurrentHashMap<>();

    public void putDownloadAllAnalysis(String partitionKey, DownloadAllProjectService.DownloadAllAnalysis downloadAllAnalysis) {
        downloadAllAnalysisCache.put(partitionKey, downloadAllAnalysis);
    }

    public DownloadAllProjectService.DownloadAllAnalysis getDownladAllAnalysis(String partitionKey) {
        // Returns null when no analysis is cached for the account.
        return downloadAllAnalysisCache.get(partitionKey);
    }

    public DownloadAllProjectService.DownloadAllAnalysis clearDownladAllAnalysis(String partitionKey) {
        // Returns the removed analysis, or null if none was cached.
        return downloadAllAnalysisCache.remove(partitionKey);
    }


    //======================================================================================================
    // Analyse stockage
    //======================================================================================================

    private Map2Map<String, String, AnalyzerContext> projectAnalysisCache = new Map2Map(true);

    public void putProjectAnalysis(String partitionKey, String projectId, AnalyzerContext result) {
        projectAnalysisCache.put(partitionKey, projectId, result);
    }

    public AnalyzerContext getProjectAnalysis(String partitionKey, String projectId) {
        return projectAnalysisCache.get(partitionKey, projectId);
    }

    public AnalyzerContext removeProjectAnalysis(String partitionKey, String projectId) {
        return projectAnalysisCache.remove(partitionKey, projectId);
    }

    public Map<BaseBucketElement.BucketElementId, BucketElement> getProjectAnalysisElementsToAddMap(String partitionKey, String projectId) {
        AnalyzerContext result = projectAnalysisCache.get(partitionKey, projectId);
        // Returns null when no analysis is cached; otherwise indexes the elements to add by the id
        // from Functions.beToBeId(), and Collectors.toMap throws IllegalStateException if two
        // elements map to the same id.
        return (result == null) ? null : result.getBucketElementsToAdd().stream()
                .collect(Collectors.toMap(Functions.beToBeId(), Function.identity()));
    }

    //======================================================================================================
    // Cache des StorageProjects et de leurs StorageElements
    //======================================================================================================

    private Map2Map<String, String, StorageProject> storageProjectsCache = new Map2Map(true);
    /**
     * The storage project and its element list are cached separately under the same account and
     * project id pair.
     */
    private Map2Map<String, String, List<StorageElement>> storageElementsCache = new Map2Map(true);

    public void putStorageProject(String partitionKey, StorageProject project) {
        // Keyed by the project's own id, so a later put for the same project overwrites it.
        storageProjectsCache.put(partitionKey, project.getProjectId(), project);
    }

    public StorageProject getStorageProject(String partitionKey, String projectId) {
        return storageProjectsCache.get(partitionKey, projectId);
    }

    public void putStorageProject(String partitionKey, StorageProject project, List<StorageElement> elements) {
        // Writes the project first and then its elements under project.getProjectId().
        putStorageProject(partitionKey, project);
        putStorageElements(partitionKey, project.getProjectId(), elements);
    }

    public List<StorageElement> getStorageElements(String partitionKey, String projectId) {
        return storageElementsCache.get(partitionKey, projectId);
    }

    public void putStorageElements(String partitionKey, String projectId, List<StorageElement> elements) {
        storageElementsCache.put(partitionKey, projectId, elements);
    }

    public Set<BaseBucketElement.BucketElementId> getBucketElementIdFromStorage(String partitionKey, String projectId, Predicate<StorageElement> selector) {
        // Expects elements to be cached for this pair; a null list fails when streamed. The Set
        // drops repeated ids.
        List<StorageElement> storageElements = storageElementsCache.get(partitionKey, projectId);
        Set<BaseBucketElement.BucketElementId> beiSet = storageElements.stream()
                .filter(selector).map(Functions.fbeIdToBeId()).collect(Collectors.toSet());
        return beiSet;
    }

    public Map<BaseBucketElement.BucketElementId, StorageElement> getStorageElementMapFromStorage(String partitionKey, String projectId, Predicate<StorageElement> selector) {
        List<StorageElement> storageElements = storageElementsCache.get(partitionKey, projectId);
        // Same precondition; unlike the Set variant, toMap throws IllegalStateException if two
        // selected elements give the same id.
        Map<BaseBucketElement.BucketElementId, StorageElement> fbeMap = storageElements.stream()
                .filter(selector).collect(Collectors.toMap(Functions.fbeIdToBeId(), Function.identity()));
        return fbeMap;
    }

    public long storageSpaceUsed(String partitionKey, String projectId, Predicate<StorageElement> selector) {
        List<StorageElement> storageElements = storageElementsCache.get(partitionKey, projectId);
        long spaceused = storageElements.stream()
                .filter(selector).mapToLong(e -> e.getSize() != null ? Long.valueOf(e.getSize()) : 0).sum();
        return spaceused;
    }

    //======================================================================================================
    // Cache List[FileEntry] : liste des fichiers du Project
    //======================================================================================================

    private Map2Map<String, String, List<FileEntry>> storageFileListCache = new Map2Map(true);

    public List<FileEntry> getStorageFileList(String partitionKey, String projectId) {
        return storageFileListCache.get(partitionKey, projectId);
    }

    public void putStorageFileList(String partitionKey, String projectId, List<FileEntry> list) {
        // A null list is ignored, so any list already cached for the project is kept.
        if (list != null) {
            storageFileListCache.put(partitionKey, projectId, list);
        }
    }

    public Map<String, FileEntry> getStorageFileMap(String partitionKey, String projectId) {
        List<FileEntry> files = storageFileListCache.get(partitionKey, projectId);
        // Expects a cached file list; file names must be unique, since toMap throws
        // IllegalStateException on a repeated name.
        Map<String, FileEntry> fileMap = files.stream()
                .collect(Collectors.toMap(FileEntry::getName, Function.identity()));
        return fileMap;
    }

    public Set<String> getStorageFilenameSet(String partitionKey, String projectId) {
        List<FileEntry> files = storageFileListCache.get(partitionKey, projectId);
        if (files != null) {
            return files.stream().map(FileEntry::getName).collect(Collectors.toSet());
        }
        // Null means no list is cached, which is different from an empty set for a project without
        // files.
        return null;
    }

    //======================================================================================================
    // CLEANINGS CACHES
    //======================================================================================================

    /**
     * Nettoyage des caches de stockage liés à un projet précis, analyse comprise
     *
     * @param partitionKey
     * @param projectId
     */
    public void clearStorageCaches(String partitionKey, String projectId) {
        // Removes only the entries for this one project, leaving the account's other projects
        // cached.
        projectAnalysisCache.remove(partitionKey, projectId); // TODO voir si pas mieux de peupler blowup à l'issue du sync
        storageProjectsCache.remove(partitionKey, projectId);
        storageElementsCache.remove(partitionKey, projectId);
        storageFileListCache.remove(partitionKey, projectId);
    }

    /**
     * Nettoie les listes de projets merged et téléchargeables d'un compte donné, ainsi que
     * l'analysis du DownloadAll.
     *
     * @param partitionKey
     */
    public void clearProjectCaches(String partitionKey) {
        // Leaves the per-project analysis and storage caches in place.
        projectsCache.remove(partitionKey);
        downloadablesCache.remove(partitionKey);
        downloadAllAnalysisCache.remove(partitionKey);
    }

    /**
     * Nettoie tous les caches d'un compte donné
     */
    public void clearAllCache(String partitionKey) {
        projectsCache.remove(partitionKey);
        downloadablesCache.remove(partitionKey);
        downloadAllAnalysisCache.remove(partitionKey);

        // On top of the project lists, clears the account's entries in every two-level cache,
        // calling clear with the account key alone.
        projectAnalysisCache.clear(partitionKey);

        storageProjectsCache.clear(partitionKey);
        storageElementsCache.clear(partitionKey);
        storageFileListCache.clear(partitionKey);
    }
}
