/*
 * The contract for an engine that runs ordered processor and post-processor lists over a
 * DownloadAllContext. The default methods edit those lists through the getters: appending,
 * inserting at an index, inserting before an entry, or replacing an entry. Class-based helpers
 * match the first entry whose class is the given type or a subtype, and do nothing when none
 * matches.
 */
package co.melnoria.plantview.local.components.downloadall.engine;

import co.melnoria.plantview.local.components.downloadall.async.service.DownloadAllContext;
import co.melnoria.tasks.TaskResult;

import java.util.List;

public interface DownloadAllEngine {

  TaskResult doWork(DownloadAllContext context);

  public List<DownloadAllProcessor> getProcessors();

  public void setProcessors(List<DownloadAllProcessor> processors);

  /**
   * Goes through getProcessors(), so an implementation that creates its list lazily, like
   * AbstractDownloadAllEngine, works before any setter call.
   */
  default public void addProcessor(DownloadAllProcessor processor) {
    getProcessors().add(processor);
  }

  default public void addProcessor(int index, DownloadAllProcessor processor) {
    getProcessors().add(index, processor);
  }

  /**
   * Example: [StartProjectProcessor, DownloadProjectProcessor] with which =
   * DownloadProjectProcessor.class gives [StartProjectProcessor, processor,
   * DownloadProjectProcessor].
   */
  default public void addProcessorBefore(DownloadAllProcessor processor, Class<? extends DownloadAllProcessor> which) {
    int size = getProcessors().size();
    for (int i = 0; i < size; i++) {
      DownloadAllProcessor current = getProcessors().get(i);
      if (which.isAssignableFrom(current.getClass())) {
        getProcessors().add(i, processor);
        // Stopping right after the insert keeps the shifted list and the stale size from
        // mattering.
        break;
      }
    }
  }

  /**
   * Replaces only the first matching processor; later matches stay.
   */
  default public void setProcessor(DownloadAllProcessor processor, Class<? extends DownloadAllProcessor> which) {
    int size = getProcessors().size();
    for (int i = 0; i < size; i++) {
      DownloadAllProcessor current = getProcessors().get(i);
      if (which.isAssignableFrom(current.getClass())) {
        getProcessors().set(i, processor);
        break;
      }
    }
  }

  public List<DownloadAllPostProcessor> getPostProcessors();

  public void setPostProcessors(List<DownloadAllPostProcessor> postProcessors);

  default public void addPostProcessor(DownloadAllPostProcessor processor) {
    getPostProcessors().add(processor);
  }

  default public void addPostProcessor(int index, DownloadAllPostProcessor processor) {
    getPostProcessors().add(index, processor);
  }

  /**
   * The same first-match insertion as addProcessorBefore, applied to post-processors.
   */
  default public void addPostProcessorBefore(DownloadAllPostProcessor processor,
      Class<? extends DownloadAllPostProcessor> which) {
    int size = getPostProcessors().size();
    for (int i = 0; i < size; i++) {
      DownloadAllPostProcessor current = getPostProcessors().get(i);
      if (which.isAssignableFrom(current.getClass())) {
        getPostProcessors().add(i, processor);
        break;
      }
    }
  }

  /**
   * The same first-match replacement as setProcessor, applied to post-processors.
   */
  default public void setPostProcessor(DownloadAllPostProcessor processor,
      Class<? extends DownloadAllPostProcessor> which) {
    int size = getPostProcessors().size();
    for (int i = 0; i < size; i++) {
      DownloadAllPostProcessor current = getPostProcessors().get(i);
      if (which.isAssignableFrom(current.getClass())) {
        getPostProcessors().set(i, processor);
        break;
      }
    }
  }
}
