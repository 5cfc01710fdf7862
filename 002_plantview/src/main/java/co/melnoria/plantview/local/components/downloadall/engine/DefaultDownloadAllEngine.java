/*
 * An engine with the basic chain plus a DownloadProjectProcessor that assigns or downloads each
 * project using the two injected services.
 */
package co.melnoria.plantview.local.components.downloadall.engine;

import co.melnoria.plantview.local.components.service.ProjectDataMoveService;
import co.melnoria.plantview.local.components.service.ProjectPathService;

public class DefaultDownloadAllEngine extends AbstractDownloadAllEngine {

  protected ProjectDataMoveService projectDataMoveService;
  protected ProjectPathService projectPathService;

  public DefaultDownloadAllEngine(ProjectDataMoveService projectDataMoveService, ProjectPathService projectPathService) {
    // basicConfiguration() runs first, so StartProjectProcessor precedes the download step.
    basicConfiguration();
    this.projectDataMoveService = projectDataMoveService;
    this.projectPathService = projectPathService;
    // Must follow the field assignments, because configure() passes these fields to the new
    // processor.
    configure();
  }

  @Override
  public void configure() {
    addProcessor(new DownloadProjectProcessor(projectDataMoveService, projectPathService));
  }

}
