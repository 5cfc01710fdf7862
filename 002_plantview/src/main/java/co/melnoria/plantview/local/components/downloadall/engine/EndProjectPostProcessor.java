/*
 * A post-processor that closes out the current project whatever happened to it. It sets the end
 * date and the DONE or FAILED state, then persists and publishes the end audit through
 * endCurrentElement. Interruption exceptions mark the project FAILED without a message. Other
 * throwables also store a message built from their resolved cause.
 */
package co.melnoria.plantview.local.components.downloadall.engine;

import co.melnoria.components.errors.ThrowableUtils;
import co.melnoria.plantview.local.components.downloadall.async.service.DownloadAllContext;
import co.melnoria.plantview.local.components.downloadall.domain.DownloadAllTaskProject;
import co.melnoria.plantview.local.components.downloadall.exceptions.DownloadAllProcessorInterruptedException;

import java.util.Date;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class EndProjectPostProcessor implements DownloadAllPostProcessor {

  protected static final Logger logger = LoggerFactory.getLogger(EndProjectPostProcessor.class);

  @Override
  public void process(DownloadAllContext context, Throwable error) {

    // Set before the state and before endCurrentElement, so the end audit picks up this end time.
    context.currentProjectToDownload().setEndDate(new Date());
    if (error == null) {
      context.currentProjectToDownload().setState(DownloadAllTaskProject.State.DONE);
    } else {
      // An interruption is not a failure of the project's own work, so no cause message is stored
      // for it.
      if (error instanceof DownloadAllProcessorInterruptedException) {
        context.currentProjectToDownload().setState(DownloadAllTaskProject.State.FAILED);
      } else {
        decodeErrorMessage(context, error);
      }
      logger.error(context.prettyPrintCurrentElement(), error);
    }
    // Runs on success and on every failure, so each project that reached the post-processors is
    // persisted and audited as ended.
    context.endCurrentElement();
  }

  protected void decodeErrorMessage(DownloadAllContext context, Throwable error) {
    context.currentProjectToDownload().setState(DownloadAllTaskProject.State.FAILED);
    Throwable cause = ThrowableUtils.resolveCause(error);
    // Class.toString adds a "class " prefix, e.g. "class java.io.IOException: disk full".
    context.currentProjectToDownload().setMessage(cause.getClass() + ": " + cause.getMessage());
  }
}
