/*
 * Builds a read-only snapshot of a storage task's elements, grouped by state name, for both
 * download and upload tasks. The task name selects the context source. "RETRIEVE", the name that
 * StorageDownloadService gives its tasks, goes to the download service, and every other name goes
 * to the upload service. The elements are then streamed through a ResultHandler and wrapped as
 * snapshots, and a non-null context enriches the working ones. Each state's list is sorted: INIT
 * and WORKING by name, and all other states by the terminated comparator.
 */
package co.melnoria.plantview.local.components.service;

import co.melnoria.plantview.local.components.storage.domain.StorageTaskElement;
import co.melnoria.plantview.local.components.storage.engine.StorageContext;
import co.melnoria.plantview.local.components.storage.service.StorageTaskElementService;
import co.melnoria.tasks.domain.Task;
import co.melnoria.tasks.domain.util.TaskElement;
import co.melnoria.tasks.domain.util.TaskElementComparators;
import co.melnoria.tasks.domain.util.TaskElementSnapshot;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.ibatis.session.ResultHandler;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;
import org.springframework.transaction.annotation.Transactional;

@Service
public class StorageConsoleService {

    @Autowired
    private StorageDownloadService downloadService;
    @Autowired
    private StorageUploadService uploadService;
    @Autowired
    private StorageTaskElementService storageTaskService;

    @Transactional(readOnly = true)
    public Map<String, List<TaskElementSnapshot<StorageTaskElement>>> snapshot(String partitionKey, String projectId, Task task) {
        // May end up null, in which case working elements are not enriched.
        final StorageContext currentContext;
        // Every name other than "RETRIEVE" is treated as an upload task.
        if(task.getName().equals("RETRIEVE")) {
            //download task
            currentContext = downloadService.getContext(partitionKey, task.getId());
        } else {
            //upload task
            currentContext = uploadService.getContext(partitionKey, task.getId());
        }

        Map<String, List<TaskElementSnapshot<StorageTaskElement>>> taskSnapshot = new HashMap<>(4);
        // Runs once per streamed row, building the state groups as results arrive.
        final ResultHandler<StorageTaskElement> handler = context -> {
            TaskElementSnapshot<StorageTaskElement> element = new TaskElementSnapshot<>(context.getResultObject());
            if (element.isStateWorking() && currentContext != null) {
                currentContext.enhanceWorkingTakElementSnapshot(element);
            }
            // A list is created on a state's first element, so only states that occur appear as
            // keys and a task without elements yields an empty map.
            taskSnapshot.computeIfAbsent(element.getState().name(), state -> new ArrayList<>()).add(element);
        };

        storageTaskService.listTaskElement(task.getId(), handler);

        taskSnapshot.keySet().stream().forEach(state -> {
            // Keys came from State.name(), so valueOf resolves each of them.
            switch (TaskElement.State.valueOf(state)) {
                case INIT:
                    taskSnapshot.get(state).sort(TaskElementComparators.<StorageTaskElement>snaptshotByName());
                    break;
                case WORKING:
                    taskSnapshot.get(state).sort(TaskElementComparators.<StorageTaskElement>snaptshotByName());
                    break;
                default:
                    // Terminated states are ordered by the terminated comparator alone, with no
                    // name order inside it.
                    taskSnapshot.get(state).sort(TaskElementComparators.<StorageTaskElement>terminated());
                    break;
            }
        });

        return taskSnapshot;
    }
}
