/*
 * Tracks background tasks per account: the Future of each task by task id, plus a per-project list
 * of task objects for tasks tied to a project. putTask fills both, getters return null for unknown
 * keys, and isTaskRunning checks the stored Future.
 */
package co.melnoria.plantview.local.components.session;

import co.melnoria.components.structure.map.Map2Map;
import co.melnoria.tasks.TaskResult;
import co.melnoria.tasks.domain.Task;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Future;

import org.springframework.stereotype.Component;

@Component
public class LocalTaskCache {

    private Map2Map<String, String, Future<? extends TaskResult>> localFutureCache = new Map2Map<>(true);
    private Map2Map<String, String, List<Task>> projectTaskCache = new Map2Map<>(true);

    public void putTask(Task task, Future<? extends TaskResult> future) {
        localFutureCache.put(task.getPartitionKey(), task.getId(), future);
        // Tasks without a project id get only a Future entry and do not appear in any project
        // list.
        if (task.getProjectId() != null) {
            List<Task> projectTasks = projectTaskCache.get(task.getPartitionKey(), task.getProjectId());
            if (projectTasks == null) {
                // The project list is created on first use and then appended to.
                projectTasks = new ArrayList<>();
                projectTaskCache.put(task.getPartitionKey(), task.getProjectId(), projectTasks);
            }
            projectTasks.add(task);
        }
    }

    public List<Task> getProjectTasks(String partitionKey, String projectId) {
        return projectTaskCache.get(partitionKey, projectId);
    }

    public Task getProjectTask(String partitionKey, String projectId, String taskId) {
        List<Task> tasks = getProjectTasks(partitionKey, projectId);
        if (tasks != null) {
            return tasks.stream().filter(t -> t.getId().equals(taskId))
                    .findFirst().orElse(null);
        }
        // Null when the project has no tasks or no task has this id.
        return null;
    }

    public Future<? extends TaskResult> getFutureTask(String partitionKey, String taskId) {
        return localFutureCache.get(partitionKey, taskId);
    }

    public boolean isTaskRunning(String partitionKey, String taskId) {
        Future<? extends TaskResult> task = getFutureTask(partitionKey, taskId);
        if (task != null) {
            // A Future that is done, whether it finished, failed or was cancelled, counts as not
            // running; an unknown task id counts as not running too.
            return !task.isDone();
        }
        return false;
    }

}
