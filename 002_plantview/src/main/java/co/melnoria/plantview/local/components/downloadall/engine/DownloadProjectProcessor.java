/*
 * A processor that, depending on the current project's onlyAssign flag, either only sets up the
 * project path or assigns and downloads the project data. Both branches pass the context's
 * partition key and the project's id and folder to the service. The work goes through a
 * MethodInvokerWithRetry built with ThreadInterruption.thrower and DownloadAllException.class.
 * That handler calls downloadProject by name, and whatever it throws reaches the engine as this
 * project's error.
 */
package co.melnoria.plantview.local.components.downloadall.engine;

import co.melnoria.components.web.util.MethodInvokerWithRetry;
import co.melnoria.plantview.local.components.downloadall.async.service.DownloadAllContext;
import co.melnoria.plantview.local.components.downloadall.domain.DownloadAllTaskProject;
import co.melnoria.plantview.local.components.downloadall.exceptions.DownloadAllException;
import co.melnoria.plantview.local.components.service.ProjectDataMoveService;
import co.melnoria.plantview.local.components.service.ProjectPathService;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class DownloadProjectProcessor implements DownloadAllProcessor {

  private static final Logger logger = LoggerFactory.getLogger(DownloadProjectProcessor.class);

  private ProjectPathService projectPathService;
  private ProjectDataMoveService projectDataMoveService;
  private MethodInvokerWithRetry retryHandler;

  public DownloadProjectProcessor(ProjectDataMoveService projectDataMoveService,
      ProjectPathService projectPathService) {
    this.projectDataMoveService = projectDataMoveService;
    this.projectPathService = projectPathService;
    this.retryHandler = new MethodInvokerWithRetry(ThreadInterruption.thrower, DownloadAllException.class);
  }

  @Override
  public void process(DownloadAllContext context) {
    // Read once for the log wording.
    boolean onlyAssign = context.currentProjectToDownload().isOnlyAssign();
    logger.info(context.prettyPrintCurrentElement() + " " + (onlyAssign ? "assigning" : "downloading") + " project");
    // The string must match downloadProject's name, and the argument array must fit its single
    // DownloadAllContext parameter. Renaming or re-signing that method breaks this call at run
    // time, not at compile time.
    retryHandler.invoke(3, 3000L, this, "downloadProject", new Object[]{context});
    logger.info(context.prettyPrintCurrentElement() + " project " + (onlyAssign ? "assigned" : "download"));
  }

  // Invoked by name through the retry handler.
  protected void downloadProject(DownloadAllContext context) {
    DownloadAllTaskProject current = context.currentProjectToDownload();
    // Only-assign projects just get their path set up for the partition, with no data move.
    if (current.isOnlyAssign()) {
      projectPathService.setupProjectPath(context.partitionKey(), current.getId().getProjectId(),
          current.getProjectFolder());

    } else {
      projectDataMoveService.autoAssignDownload(context.partitionKey(), current.getId().getProjectId(),
          current.getProjectFolder());
    }

  }
}
