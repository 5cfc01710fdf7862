/*
 * Records the folder a local project lives in and keeps one enabled path per project. The setup
 * overloads form a chain. The shortest looks up the project to get its folder path. The next
 * builds a new enabled ProjectPath stamped with the current date. The last disables the project's
 * existing paths, trims the folder and inserts the new path.
 */
package co.melnoria.plantview.local.components.service;

import co.melnoria.plantview.local.components.domain.ProjectPath;
import co.melnoria.plantview.local.components.repository.ProjectPathRepository;
import co.melnoria.projects.domain.Project;

import java.nio.file.Paths;
import java.util.Date;
import java.util.List;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;
import org.springframework.transaction.annotation.Transactional;

@Service
public class ProjectPathService {

  @Autowired
  private ProjectPathRepository projectPathRepository;
  @Autowired
  private ProjectService projectService;

  @Transactional(readOnly = true)
  public ProjectPath selectProjectPath(String partitionKey, String projectId) {
    return projectPathRepository.selectProjectPath(partitionKey, projectId);
  }

  @Transactional
  public void setupProjectPath(String partitionKey, String projectId, String folder) {
    Project project = projectService.selectLocalProject(partitionKey, projectId);
    setupProjectPath(partitionKey, projectId, folder, project.getFolderPath());
  }

  @Transactional
  public void setupProjectPath(String partitionKey, String projectId, String folder, String folderPath) {
    ProjectPath projectPath = new ProjectPath();
    projectPath.setProjectId(projectId);
    projectPath.setFolder(folder);
    projectPath.setEnabled(Boolean.TRUE);
    projectPath.setCreationDate(new java.util.Date());
    setupProjectPath(partitionKey, projectPath, folderPath);
  }

  @Transactional
  public void setupProjectPath(String partitionKey, ProjectPath projectPath, String folderPath) {
    // Only one path per project stays enabled
    projectPathRepository.disableProjectPath(partitionKey, projectPath.getProjectId());
    String folder = projectPath.getFolder();
    // The backslash is removed only when the absolute form has at least one name element, so a
    // bare root such as C:\ on Windows keeps it. A relative folder is resolved against the working
    // directory for this test only.
    if (Paths.get(folder).toAbsolutePath().getNameCount() > 0) {
      folder = stripTrailingSlash(folder);
      projectPath.setFolder(folder);
    }
    // Keep only the base folder when it ends with the project's own folder path
    if (folderPath != null && folder.endsWith(folderPath)) {
      // The suffix test uses the folder after its trailing backslash is removed. Example:
      // "D:\data\proj\site" with folderPath "proj\site" becomes "D:\data\", which is stored as
      // "D:\data".
      folder = folder.substring(0, folder.length() - folderPath.length());
      projectPath.setFolder(stripTrailingSlash(folder));
    }
    projectPathRepository.insertProjectPath(partitionKey, projectPath);
  }

  /**
   * Removes at most one trailing backslash and leaves forward slashes alone, so "D:\a\\" becomes
   * "D:\a\".
   */
  protected String stripTrailingSlash(String path) {
    if (path.endsWith("\\")) {
      path = path.substring(0, path.length() - 1);
    }
    return path;
  }

  @Transactional(readOnly = true)
  public List<ProjectPath> listProjectPath(String partitionKey) {
    return projectPathRepository.listProjectPath(partitionKey);
  }
}
