/*
 * A post-processor that stops the run with MAX_ERROR_EXCEEDED once more than maxError projects in
 * the list are FAILED. Example: with maxError 2, a third failed project makes the count 3 > 2 and
 * throws. The check is strict, so exactly maxError failures still continue.
 */
package co.melnoria.plantview.local.components.downloadall.engine;

import co.melnoria.plantview.local.components.downloadall.async.service.DownloadAllContext;
import co.melnoria.plantview.local.components.downloadall.exceptions.DownloadAllProcessorInterruptedException;

public class MaxErrorReachedPostProcessor implements DownloadAllPostProcessor {

  private int maxError;

  public MaxErrorReachedPostProcessor(int maxError) {
    this.maxError = maxError;
  }

  @Override
  public void process(DownloadAllContext context, Throwable error) {
    if (context.countProjectsInError() > maxError) {
      throw new DownloadAllProcessorInterruptedException(
          DownloadAllProcessorInterruptedException.InterruptionCause.MAX_ERROR_EXCEEDED, maxError);
    }
  }
}
