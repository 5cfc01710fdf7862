/*
 * A post-processor that rethrows a DownloadAllProcessorInterruptedException from a project's
 * processors, so cancellation or interruption stops the whole run. It ignores other throwables,
 * and the loop moves on to the next project.
 */
package co.melnoria.plantview.local.components.downloadall.engine;

import co.melnoria.plantview.local.components.downloadall.async.service.DownloadAllContext;
import co.melnoria.plantview.local.components.downloadall.exceptions.DownloadAllProcessorInterruptedException;

public class ErrorThrowerPostProcessor implements DownloadAllPostProcessor {

  @Override
  public void process(DownloadAllContext context, Throwable error) {
    if (error != null) {
      if (error instanceof DownloadAllProcessorInterruptedException)
        throw (DownloadAllProcessorInterruptedException) error;
    }
  }
}
