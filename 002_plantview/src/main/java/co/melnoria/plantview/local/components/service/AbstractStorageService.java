/*
 * Starts background storage tasks for a project. run looks up the merged project and its storage
 * project, builds a Task, fills the request's task elements through loadTaskElements, saves the
 * task, hands everything to the subclass's engine service and puts the returned Future in the
 * local task cache alongside the task. Subclasses supply the engine and the task name, and the
 * name also decides whether the project records the task as its last download or its last upload.
 * The elements are built before the engine starts, so the engine receives a request that is
 * already populated.
 */
package co.melnoria.plantview.local.components.service;

import co.melnoria.plantview.local.components.ProjectMerged;
import co.melnoria.plantview.local.components.io.mimetype.MimeTypeService;
import co.melnoria.plantview.local.components.session.LocalProjectCache;
import co.melnoria.plantview.local.components.session.LocalTaskCache;
import co.melnoria.plantview.local.components.session.Predicates;
import co.melnoria.plantview.local.components.storage.StorageApiClient;
import co.melnoria.plantview.local.components.storage.domain.StorageTaskElement;
import co.melnoria.plantview.local.components.storage.engine.StorageContext;
import co.melnoria.plantview.local.components.storage.engine.StorageRequest;
import co.melnoria.plantview.local.components.storage.engine.StorageResponse;
import co.melnoria.plantview.local.components.storage.engine.service.AbstractEngineService;
import co.melnoria.projects.domain.BaseBucketElement;
import co.melnoria.projects.domain.BucketElement;
import co.melnoria.projects.domain.MimeGroup;
import co.melnoria.storage.components.ProjectStorageManager;
import co.melnoria.storage.domain.StorageElement;
import co.melnoria.storage.domain.StorageProject;
import co.melnoria.tasks.domain.Task;
import co.melnoria.tasks.domain.util.TaskElement;
import co.melnoria.tasks.domain.util.TaskElementComparators;
import co.melnoria.tasks.domain.util.TaskElementId;
import co.melnoria.tasks.service.TaskService;

import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Future;

import org.springframework.beans.factory.annotation.Autowired;

public abstract class AbstractStorageService {

    @Autowired
    protected TaskService taskService;

    @Autowired
    protected ProjectElementService elementService;

    @Autowired
    protected LocalTaskCache localTaskCache;

    @Autowired
    protected LocalProjectCache localProjectCache;

    @Autowired
    protected MimeTypeService mimeTypeService;

    @Autowired
    protected StorageApiClient storageApiClient;

    protected abstract AbstractEngineService getEngineService();

    /**
     * The value becomes the Task name, and run compares it with "RETRIEVE" to choose between
     * lastDownloadTask and lastUploadTask.
     */
    protected abstract String getTaskName();

    public StorageContext getContext(String partitionKey, String taskId) {
        return getEngineService().getContext(partitionKey, taskId);
    }

    /**
     * Returns the id of the new task once the engine has been handed the work, which does not mean
     * the work is finished.
     */
    protected String run(String partitionKey, String projectId, StorageRequest request) {
        ProjectMerged merged = this.localProjectCache.getProject(partitionKey, projectId);
        Path projectPath = merged.localPath();

        StorageProject storageProject = this.localProjectCache.getStorageProject(partitionKey, projectId);
        ProjectStorageManager storageManager = this.storageApiClient.getProjectStorageManager(partitionKey, storageProject);

        Task task = Task.builder()
            .partitionKey(partitionKey)
            .name(getTaskName())
            .project(projectId, merged.getName())
            .startNow()
            .build();

        // The request is filled in place and the return value is ignored here. The task id must
        // exist before this call, because each element id embeds it.
        loadTaskElements(partitionKey, projectId, task.getId(), request);

        this.taskService.insertTask(task);

        Future<StorageResponse> storageFuture = getEngineService().run(task, request, merged.local(), projectPath, partitionKey, storageProject, storageManager);

        this.localTaskCache.putTask(task, (Future) storageFuture);

        // Any task name other than "RETRIEVE" is recorded as an upload.
        if ("RETRIEVE".equals(task.getName())) {
            merged.lastDownloadTask(task);
        } else {
            merged.lastUploadTask(task);
        }

        return task.getId();
    }

    /**
     * Builds one INIT StorageTaskElement for each bucket element that both has a storage element
     * and is selected by the request. The result replaces the request's task element list, and the
     * same request object is returned.
     */
    protected StorageRequest loadTaskElements(String partitionKey, String projectId, String taskId, StorageRequest request) {

        List<StorageTaskElement> taskElements = new ArrayList<>();
        Map<BaseBucketElement.BucketElementId, StorageElement> storageElementMap = localProjectCache.getStorageElementMapFromStorage(partitionKey, projectId, Predicates.alwaysTrue());
        Map<String, MimeGroup> mimeTypeGroupMap = this.mimeTypeService.getTypeGroupMap();

        // A smart request with no selection is widened to every bucket element id in the project,
        // so the loop below keeps every element that has storage.
        if (request.isEmpty() && request.isSmart()) {
            request.addBeids(this.elementService.listBucketElementIdAll(partitionKey, projectId));
        }

        this.elementService.listBucketElement(partitionKey, projectId, context -> {
            BucketElement be = (BucketElement) context.getResultObject();
            // Bucket elements with no storage entry are skipped, whatever the request selects.
            if (!storageElementMap.containsKey(be.getId())) {
                return;
            }
            if (request.doesntContain(be.getId())) {
                return;
            }

            StorageElement storageElement = storageElementMap.get(be.getId());
            MimeGroup mg = JstreeElementNodeFactory.decodeMimeGroup(be, mimeTypeGroupMap.get(be.getMimeType()));

            StorageTaskElement ste = new StorageTaskElement();
            // The id joins task, project, bucket hash and element hash, so the same element in two
            // tasks gets two distinct ids.
            ste.setId(TaskElementId.with(taskId, projectId, be.getId().getBucketHash(), be.getId().getHash()));
            ste.setBucketElementName(be.getName());
            ste.setBucketFolder(be.getId().getBucketHash());
            ste.setMimeType(be.getMimeType());
            // The bucket-side checksum comes from the storage element, while the bucket-side name
            // and size come from the bucket element.
            ste.setBucketElementChecksum(storageElement.getBucketElementChecksum());
            ste.setBucketElementSize(be.getSize());
            ste.setName(storageElement.getName());
            ste.setChecksum(storageElement.getChecksum());
            ste.setSize(storageElement.getSize());
            ste.setGroupKey(mg.getKey());
            ste.setGroupPriority(mg.getPriority());
            ste.setState(TaskElement.State.INIT);

            ste.addBucketElement(be);
            ste.addStorageElement(storageElement);

            taskElements.add(ste);
        });

        // The name order makes the element list independent of the order in which
        // listBucketElement visits elements.
        Collections.sort(taskElements, TaskElementComparators.byName);

        request.setTaskElements(taskElements);

        return request;
    }

}
