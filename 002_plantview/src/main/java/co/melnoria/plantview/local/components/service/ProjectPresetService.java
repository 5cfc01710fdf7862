/*
 * Reads, saves and deletes project presets, and can point the project filter at a saved preset.
 * Saving inserts or updates depending on whether the preset already has an id. Deleting returns
 * the preset as it was read just before removal.
 */
package co.melnoria.plantview.local.components.service;

import co.melnoria.components.jdbc.factory.UUIDFactory;
import co.melnoria.projects.domain.ProjectFilter;
import co.melnoria.projects.domain.ProjectPreset;
import co.melnoria.projects.repository.ProjectsRepository;

import java.util.List;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;
import org.springframework.transaction.annotation.Transactional;

@Service
public class ProjectPresetService {

  @Autowired
  private ProjectsRepository projectRespository;

  /**
   * Adds a syncFilter flag to the preset fields; the flag decides whether saving also updates the
   * project filter.
   */
  public static class ProjectPresetUpdateRequest extends ProjectPreset {

    private boolean syncFilter;

    public boolean isSyncFilter() {
      return syncFilter;
    }
    public void setSyncFilter(boolean syncFilter) {
      this.syncFilter = syncFilter;
    }
  }

  @Transactional(readOnly = true)
  public ProjectPreset selectProjectPreset(String partitionKey, String projectId, String id) {
    return projectRespository.selectProjectPreset(partitionKey, projectId, id);
  }

  @Transactional(readOnly = true)
  public List<ProjectPreset> listProjectPreset(String partitionKey, String projectId, ProjectPreset.Type type) {
    return projectRespository.listProjectPreset(partitionKey, projectId, type);
  }

  @Transactional
  public ProjectPreset updateProjectPreset(String partitionKey, ProjectPresetUpdateRequest projectPreset) {
    // A null id marks a new preset, and the generated id is set on the request before the insert,
    // so the returned object carries it. Any non-null id goes to update.
    if (projectPreset.getId() == null) {
      projectPreset.setId(UUIDFactory.significantBits());
      projectRespository.insertProjectPreset(partitionKey, projectPreset);
    } else {
      projectRespository.updateProjectPreset(partitionKey, projectPreset);
    }
    // Runs after the insert or update, so even a new preset's id is available. The project filter
    // is then set to this preset's id.
    if (projectPreset.syncFilter) {
      projectRespository.updateProjectFilter(partitionKey,
          ProjectFilter.with(projectPreset.getProjectId(), projectPreset.getId()));
    }
    return projectPreset;
  }

  @Transactional
  public ProjectPreset deleteProjectPreset(String partitionKey, String projectId, String id) {
    // Read before the delete so the removed preset can be returned; the result is whatever this
    // select returned.
    ProjectPreset oldProjectPreset = projectRespository.selectProjectPreset(partitionKey, projectId, id);
    projectRespository.deleteProjectPreset(partitionKey, projectId, id);
    return oldProjectPreset;
  }
}
