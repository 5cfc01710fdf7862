/*
 * A base engine that drives each project in the context through the processor chain and then the
 * post-processor chain, and reduces the run to a TaskResult. Within one project, each processor
 * runs only after an interruption check. The first throwable skips the remaining processors and is
 * passed to every post-processor. A throwable thrown by a post-processor escapes the loop,
 * stopping all remaining projects, and becomes code 100. Otherwise the result carries 102 if any
 * project is FAILED.
 */
package co.melnoria.plantview.local.components.downloadall.engine;

import co.melnoria.components.web.util.ThreadInterruptionHelper;
import co.melnoria.plantview.local.components.downloadall.async.service.DownloadAllContext;
import co.melnoria.tasks.TaskContext;
import co.melnoria.tasks.TaskResult;

import java.util.ArrayList;
import java.util.List;

public abstract class AbstractDownloadAllEngine implements DownloadAllEngine {

  protected List<DownloadAllPostProcessor> postProcessors;
  protected List<DownloadAllProcessor> processors;

  abstract public void configure();

  @Override
  public TaskResult doWork(DownloadAllContext context) {

    Throwable error = null;
    TaskResult taskResult = null;

    try {
      process(context);
    } catch (Throwable t) {
      error = t;
      taskResult = buildResult(context, error);
      return taskResult;
    }
    taskResult = buildResult(context, error);
    return taskResult;

  }

  @Override
  public List<DownloadAllProcessor> getProcessors() {
    if (processors == null) {
      processors = new ArrayList<>();
    }
    return processors;
  }

  @Override
  public void setProcessors(List<DownloadAllProcessor> processors) {
    this.processors = processors;
  }

  @Override
  public List<DownloadAllPostProcessor> getPostProcessors() {
    if (postProcessors == null) {
      postProcessors = new ArrayList<>();
    }
    return postProcessors;
  }

  @Override
  public void setPostProcessors(List<DownloadAllPostProcessor> postProcessors) {
    this.postProcessors = postProcessors;
  }

  /**
   * The default chain. EndProjectPostProcessor comes before ErrorThrowerPostProcessor, so an
   * interrupted project still gets its end date, state and end audit before the run stops. An
   * Integer.MAX_VALUE limit can never be exceeded, because a list's size fits in an int.
   */
  public void basicConfiguration() {
    addProcessor(new StartProjectProcessor());
    addPostProcessor(new EndProjectPostProcessor());
    addPostProcessor(new ErrorThrowerPostProcessor());
    addPostProcessor(new MaxErrorReachedPostProcessor(Integer.MAX_VALUE));
  }

  protected void process(DownloadAllContext context) {
    // The progress total is the full list size, including projects that a later stop leaves
    // unprocessed.
    TaskContext.instance().withTargetTotal(context.getProjectsToDownload().size());
    while (context.hasNext()) {
      context.next();
      Throwable error = null;
      try {
        for (DownloadAllProcessor downloadProcessor : processors) {
          // Checking before each processor lets a cancellation stop a project between steps, not
          // only between projects.
          ThreadInterruptionHelper.checkForInterruption(ThreadInterruption.thrower);
          downloadProcessor.process(context);
        }
      } catch (Throwable t) {
        error = t;
      } finally {
        // Counted in finally, so each project advances progress once, whether it succeeded or
        // failed.
        TaskContext.instance().targetDone();

        for (DownloadAllPostProcessor postProcessor : postProcessors) {
          postProcessor.process(context, error);
        }
      }
    }
  }

  /**
   * Code 100 with message and cause when a throwable escaped. Otherwise 102 when any project is
   * FAILED. Otherwise the default TaskResult.
   */
  protected TaskResult buildResult(DownloadAllContext context, Throwable error) {
    TaskResult result = new TaskResult();
    if (error != null) {
      result.setCode(100);
      result.setMessage(error.getMessage());
      result.setCause(error);
    } else {
      if (context.hasProjectsInError()) {
        result.setCode(102);
      }
    }
    return result;
  }
}
