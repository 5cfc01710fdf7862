/*
 * Runs one download-all task off the caller's thread and turns the engine's outcome into the
 * task's final state. It wraps the projects in a DownloadAllContext, hands that to the injected
 * DownloadAllEngine, and then records the end date, state and message on the task. The finally
 * block ends the task through TaskService even when the engine throws. Result code 102 and
 * DownloadAllProcessorInterruptedException causes are mapped to localized messages, and other
 * failures are logged.
 */
package co.melnoria.plantview.local.components.downloadall.async.service;

import co.melnoria.components.i18n.I18nMessages;
import co.melnoria.plantview.local.components.downloadall.domain.DownloadAllTaskProject;
import co.melnoria.plantview.local.components.downloadall.engine.DownloadAllEngine;
import co.melnoria.plantview.local.components.downloadall.exceptions.DownloadAllProcessorInterruptedException;
import co.melnoria.plantview.local.components.downloadall.service.DownloadAllTaskProjectService;
import co.melnoria.tasks.TaskContext;
import co.melnoria.tasks.TaskResult;
import co.melnoria.tasks.domain.Task;
import co.melnoria.tasks.service.TaskService;

import java.util.Date;
import java.util.List;
import java.util.concurrent.Future;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.context.ApplicationEventPublisher;
import org.springframework.scheduling.annotation.Async;
import org.springframework.scheduling.annotation.AsyncResult;
import org.springframework.stereotype.Service;

@Service
public class AsyncDownloadAllService {

  private static final Logger logger = LoggerFactory.getLogger(AsyncDownloadAllService.class);

  public static final String TASK_NAME = "PRJDOWNLOADALL";

  @Autowired
  TaskService taskService;

  @Autowired
  DownloadAllTaskProjectService taskProjectService;

  @Autowired
  DownloadAllEngine downloadAllEngine;

  @Autowired
  ApplicationEventPublisher publisher;

  @Autowired
  @Qualifier("i18nMessages")
  I18nMessages messages;

  @Async
  public Future<TaskResult> downloadAll(Task task, List<DownloadAllTaskProject> projectsToDownload) {

    // Binds the task and TaskService into TaskContext, so that the engine's TaskContext.instance()
    // calls see this task. Those calls report progress totals and feed the cancellation check in
    // ThreadInterruption; reset() in the finally block undoes the binding.
    TaskContext taskContext = TaskContext.instance().forTask(task).withService(taskService);

    // The partition key becomes the audit accountId and the first argument to the path and
    // data-move services for every project.
    DownloadAllContext engineContext = new DownloadAllContext(task.getPartitionKey(), projectsToDownload);
    engineContext.setServices(taskProjectService, publisher);

    TaskResult storeResult = new TaskResult();

    try {
      storeResult = downloadAllEngine.doWork(engineContext);
    } catch (Throwable t) {
      // Anything the engine lets escape, including Errors, is recorded as code 12 with the
      // throwable as cause.
      storeResult = new TaskResult(12, t.getMessage(), t);
    } finally {
      // This order runs on success and on failure: first clear the context, then write the outcome
      // onto the task, then end it.
      taskContext.reset();
      resultTask(task, storeResult);
      taskService.endTask(task);
    }
    // The Future is already complete when returned, since all work ran synchronously inside this
    // async method.
    return new AsyncResult<TaskResult>(storeResult);
  }

  protected void resultTask(Task task, TaskResult taskResult) {
    task.setEndDate(new Date());
    // A result reporting hasError is decoded from its cause first; the code and message branch
    // applies only otherwise.
    if (taskResult.hasError()) {
      decodeTaskError(task, taskResult.getCause());
    } else {
      if (taskResult.isInError()) {
        task.setState(Task.State.ERROR);
        // Code 102 is what AbstractDownloadAllEngine.buildResult sets when no throwable escaped
        // but some project ended FAILED.
        if (taskResult.getCode() == 102)
          task.setMessage(messages.getMessage("msg.project.download_all.task.termination.projects_error"));
        else
          task.setMessage(taskResult.getMessage());
      } else {
        task.setState(Task.State.DONE);
      }
    }
  }

  protected void decodeTaskError(Task task, Throwable error) {
    if (error instanceof DownloadAllProcessorInterruptedException) {
      DownloadAllProcessorInterruptedException dwnex = (DownloadAllProcessorInterruptedException) error;
      // Maps the interruption cause to a task state.
      switch (dwnex.getInterruptionCause()) {
        case MAX_ERROR_EXCEEDED:
          task.setState(Task.State.ERROR);
          task.setMessage(messages.getMessage("msg.project.download_all.task.termination.max_error_exceeded"));
          break;
        case TASK_CANCELLED:
        // TASK_INTERRUPTED falls through to TASK_CANCELLED, so a plain thread interruption also
        // shows as a cancelled task.
        case TASK_INTERRUPTED:
          task.setState(Task.State.CANCELLED);
          task.setMessage(messages.getMessage("msg.project.download_all.task.termination.cancelled"));
          break;
        // Any other interruption cause leaves ERROR with no message set.
        default:
          task.setState(Task.State.ERROR);
      }
    } else {
      task.setState(Task.State.ERROR);
      // Only non-interruption failures are logged here, keyed by task name and description.
      logger.error(task.getName() + " --- " + task.getDescription(), error);
    }
  }
}
