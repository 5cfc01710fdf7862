/*
 * A shared callback given to ThreadInterruptionHelper and the retry handler, which turns an
 * interruption into a DownloadAllProcessorInterruptedException. Each call throws. The cause is
 * TASK_CANCELLED when the task bound in TaskContext is in state CANCELLING, and TASK_INTERRUPTED
 * otherwise, including when no task is bound. AsyncDownloadAllService later maps both causes to a
 * CANCELLED task.
 */
package co.melnoria.plantview.local.components.downloadall.engine;

import co.melnoria.components.web.util.ThreadInterruptionHelper;
import co.melnoria.plantview.local.components.downloadall.exceptions.DownloadAllProcessorInterruptedException;
import co.melnoria.tasks.TaskContext;
import co.melnoria.tasks.domain.Task;

public class ThreadInterruption {

  public static ThreadInterruptionHelper.ThrowerForInterruption thrower = new ThreadInterruptionHelper.ThrowerForInterruption() {

    @Override
    public void throwNow() throws RuntimeException {
      Task currentTask = TaskContext.instance().task();
      if ((currentTask != null) && currentTask.getState().equals(Task.State.CANCELLING)) {
        throw new DownloadAllProcessorInterruptedException(DownloadAllProcessorInterruptedException.InterruptionCause.TASK_CANCELLED);
      } else {
        throw new DownloadAllProcessorInterruptedException(DownloadAllProcessorInterruptedException.InterruptionCause.TASK_INTERRUPTED);
      }
    }

  };
}
