/*
 * Deletes a project locally in one transaction: it reads the merged project from the cache,
 * deletes the project, optionally removes its local path, then evicts the cache entry and returns
 * the local project.
 */
package co.melnoria.plantview.local.components.service;

import co.melnoria.plantview.local.components.ProjectMerged;
import co.melnoria.projects.domain.Project;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;
import org.springframework.transaction.annotation.Transactional;

@Service
public class ProjectDeleteLocallyService {

	/**
	 * Request body naming the project to delete and whether its local path is removed too;
	 * deletePath is false unless set.
	 */
	public static class DeleteLocallyRequest {

		String projectId;

		boolean deletePath;

		public String getProjectId() {
			return projectId;
		}

		public void setProjectId(String projectId) {
			this.projectId = projectId;
		}

		public boolean isDeletePath() {
			return deletePath;
		}

		public void setDeletePath(boolean deletePath) {
			this.deletePath = deletePath;
		}

		@Override
		public String toString() {
			return "DeleteLocallyRequest [" + (projectId != null ? "projectId=" + projectId + ", " : "")
					+ "deletePath=" + deletePath + "]";
		}
	}

	@Autowired
	private ProjectService projectService;

	@Transactional
	public Project delete(String partitionKey, DeleteLocallyRequest deleteRequest) {
		// Read before deleteProject so the local project and its path are still at hand for the
		// path removal and for the return value after the cache entry is gone.
		ProjectMerged merged = projectService.projectMergedFromCache(partitionKey, deleteRequest.getProjectId());

		projectService.deleteProject(partitionKey, deleteRequest.getProjectId());
		
		if(deleteRequest.isDeletePath())
			projectService.deleteProjectPath(merged.local(), merged.localPath());

		projectService.removeProjectMergedFromCache(partitionKey, deleteRequest.getProjectId());

		return merged.local();
	}

}
