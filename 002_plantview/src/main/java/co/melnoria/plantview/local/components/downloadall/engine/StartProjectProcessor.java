/*
 * The first processor of the basic chain: it stamps the current project with an init date and the
 * WORKING state, then persists it and publishes the start audit.
 */
package co.melnoria.plantview.local.components.downloadall.engine;

import co.melnoria.plantview.local.components.downloadall.async.service.DownloadAllContext;
import co.melnoria.plantview.local.components.downloadall.domain.DownloadAllTaskProject;

import java.util.Date;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class StartProjectProcessor implements DownloadAllProcessor {

  private static final Logger logger = LoggerFactory.getLogger(StartProjectProcessor.class);

  @Override
  public void process(DownloadAllContext context) {
    logger.info(context.prettyPrintCurrentElement() + " auto assign starting");
    // Set before startCurrentElement, because the start audit copies this init date as its start
    // time.
    context.currentProjectToDownload().setInitDate(new Date());
    context.currentProjectToDownload().setState(DownloadAllTaskProject.State.WORKING);
    context.startCurrentElement();
  }
}
