/*
 * Cancels a project task and reports the outcome as a CancelResponse. It first looks in
 * LocalTaskCache for the task's running Future, and otherwise checks the task's stored state
 * through TaskService.
 */
package co.melnoria.plantview.local.components.service;

import co.melnoria.plantview.local.components.session.LocalTaskCache;
import co.melnoria.tasks.TaskResult;
import co.melnoria.tasks.domain.Task;
import co.melnoria.tasks.service.TaskService;

import java.util.concurrent.Future;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

@Service
public class TaskCancelService {

  @Autowired
  TaskService taskService;
  @Autowired
  LocalTaskCache localTaskCache;

  public enum CancelResponse {SENT, REFUSED, NOT_FOUND, NOT_COMPLETE}

  /**
   * If a live Future is neither done nor cancelled, the task is saved as CANCELLING before
   * Future.cancel(true) interrupts it, and a refused cancel gives REFUSED. A done or
   * already-cancelled Future also gives REFUSED. With no Future, the result depends on the stored
   * task. A task found in neither the cache nor the service gives NOT_FOUND. CANCELLED, DONE or
   * ERROR gives REFUSED, CANCELLING gives NOT_COMPLETE, and any other state gives SENT.
   */
  public CancelResponse cancelTask(String partitionKey, String projectId, String taskId) {
    CancelResponse cancelState = CancelResponse.SENT;
    Future<? extends TaskResult> futureTask = localTaskCache.getFutureTask(partitionKey, taskId);
    Task task = localTaskCache.getProjectTask(partitionKey, projectId, taskId);

    if (futureTask != null) {
      if (!futureTask.isDone()) {
        if (!futureTask.isCancelled()) {
          if (task != null) {
            task.setState(Task.State.CANCELLING);
          } else {
            task = Task.builderById(taskId).state(Task.State.CANCELLING).build();
          }

          taskService.updateTask(task);
          boolean cancelled = futureTask.cancel(true);
          if (!cancelled) cancelState = CancelResponse.REFUSED;

        } else {
          cancelState = CancelResponse.REFUSED;
        }

      } else {
        cancelState = CancelResponse.REFUSED;
      }

    } else {
      Task current;
      if (task == null) {
        current = taskService.selectTask(taskId);
      } else {
        current = task;
      }

      if (current == null) {
        cancelState = CancelResponse.NOT_FOUND;
      } else {
        switch (current.getState()) {
          case CANCELLED:
          case DONE:
          case ERROR:
            cancelState = CancelResponse.REFUSED;
            break;
          case CANCELLING:
            cancelState = CancelResponse.NOT_COMPLETE;
            break;
          default:
            if (task == null) {
              // Only a task missing from the local cache is written here, built from its id with
              // cancelNow applied.
              task = Task.builderById(taskId).cancelNow().build();
              taskService.updateTask(task);
            }
        }
      }
    }

    return cancelState;
  }
}
