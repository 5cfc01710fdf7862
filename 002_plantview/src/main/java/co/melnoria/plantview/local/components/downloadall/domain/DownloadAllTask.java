/*
 * A Task subtype that also carries the per-project entries a download-all run works through.
 */
package co.melnoria.plantview.local.components.downloadall.domain;

import co.melnoria.tasks.domain.Task;

import java.util.List;

public class DownloadAllTask extends Task {

  private List<DownloadAllTaskProject> projects;

  public List<DownloadAllTaskProject> getProjects() {
    return projects;
  }

  public void setProjects(List<DownloadAllTaskProject> projects) {
    this.projects = projects;
  }

}
