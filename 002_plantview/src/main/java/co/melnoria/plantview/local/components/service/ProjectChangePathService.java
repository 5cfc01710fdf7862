/*
 * Moves a project to a new storage path. changePath reads the merged project from the project
 * service cache and persists the new path along with the project's current local folder path. It
 * then reads the stored ProjectPath back, creates the project folder there and sets that path on
 * the cached project. ChangePathRequest carries the project id and path as a mutable bean.
 */
package co.melnoria.plantview.local.components.service;

import co.melnoria.plantview.local.components.ProjectMerged;
import co.melnoria.plantview.local.components.domain.ProjectPath;
import co.melnoria.plantview.local.components.io.service.IOService;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;
import org.springframework.transaction.annotation.Transactional;

@Service
public class ProjectChangePathService {

    @Autowired
    private ProjectService projectService;
    @Autowired
    private ProjectPathService pathService;
    @Autowired
    private IOService ioService;

    /**
     * The setters let the fields be bound by name. toString leaves out null fields: projectId "p1"
     * with a null path gives "ChangePathForm [projectId=p1, ]".
     */
    public static class ChangePathRequest {
        String projectId;
        String path;

        public String getProjectId() {
            return projectId;
        }

        public void setProjectId(String projectId) {
            this.projectId = projectId;
        }

        public String getPath() {
            return path;
        }

        public void setPath(String path) {
            this.path = path;
        }

        @Override
        public String toString() {
            return "ChangePathForm [" + (projectId != null ? "projectId=" + projectId + ", " : "")
                    + (path != null ? "path=" + path : "") + "]";
        }

    }

    /**
     * persist new project path and update local caches<br>
     * - persist the project path<br>
     * - create the project folder<br>
     * - update project path in cache<br>
     */
    @Transactional
    public ProjectPath changePath(String partitionKey, ChangePathRequest request) {
        // from cache
        ProjectMerged projectMerged = projectService.projectMergedFromCache(partitionKey, request.getProjectId());

        // persist in db
        pathService.setupProjectPath(partitionKey, request.getProjectId(), request.getPath(), projectMerged.local().getFolderPath());

        // The path is read back from storage rather than taken from the request, so the folder and
        // the cache both use the stored value.
        ProjectPath projectPath = pathService.selectProjectPath(partitionKey, request.getProjectId());

        // create folder and update local-cache
        ioService.createProjectFolder(projectPath.getPath(), projectMerged.local(), true);
        // The cache is updated only after createProjectFolder returns. If that call throws, the
        // cached project keeps its old path.
        projectMerged.setProjectPath(projectPath);

        return projectPath;

    }
}
