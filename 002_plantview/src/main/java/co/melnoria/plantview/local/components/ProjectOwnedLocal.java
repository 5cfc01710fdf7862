/*
 * Wraps a Project as a locally held owned project and adds where it lives on disk (ProjectPath)
 * and an import record (ProjectImport). The constructor copies a fixed set of the project's fields
 * through the inherited setters. Shares, path and import are not copied and must be set
 * afterwards. getPath turns the ProjectPath into an absolute path string for callers.
 */
package co.melnoria.plantview.local.components;

import co.melnoria.plantview.local.components.domain.ProjectImport;
import co.melnoria.plantview.local.components.domain.ProjectPath;
import co.melnoria.projects.domain.Project;
import co.melnoria.projects.domain.ProjectOwned;
import co.melnoria.projects.domain.ProjectShared;

import java.nio.file.Path;
import java.util.List;

public class ProjectOwnedLocal extends ProjectOwned {
	
	private static final long serialVersionUID = -8251071371995458880L;
	
	protected ProjectPath projectPath;
	
	protected ProjectImport projectImport;
	
	@Override
	public void setShares(List<ProjectShared> shares) {
		super.setShares(shares);
	}
	
	public ProjectPath getProjectPath() {
		return projectPath;
	}
	
	public void setProjectPath(ProjectPath projectPath) {
		this.projectPath = projectPath;
	}
	
	/**
	 * Returns null when either the ProjectPath or its Path is missing. Otherwise the path goes
	 * through toAbsolutePath, so a relative path such as data/p1 comes back prefixed with the
	 * working directory.
	 */
	public String getPath() {
		String pathString = null;
		if (projectPath != null) {
			Path path = projectPath.getPath();
			if (path != null) pathString = path.toAbsolutePath().toString();
		}
		return pathString;
	}
	
	public ProjectImport getProjectImport() {
		return projectImport;
	}
	
	public void setProjectImport(ProjectImport projectImport) {
		this.projectImport = projectImport;
	}
	
	/**
	 * Copies only the listed fields, so shares, projectPath and projectImport start null. The
	 * argument must be non-null because its getters are called unconditionally.
	 */
	public ProjectOwnedLocal(Project project) {
		super();
		
		setId(project.getId());
		setName(project.getName());
		setOwnerId(project.getOwnerId());
		setCreatorId(project.getCreatorId());
		setCreateDate(project.getCreateDate());
		setDescription(project.getDescription());
		setDescriptionAutoOpen(project.isDescriptionAutoOpen());
		setLocation(project.getLocation());
		setFolder(project.getFolder());
		setFolderPath(project.getFolderPath());
		setCheckinDate(project.getCheckinDate());
		setCheckinAccountId(project.getCheckinAccountId());
		setCheckinMessage(project.getCheckinMessage());
		setOriginId(project.getOriginId());
		setBackupAuto(project.isBackupAuto());
		setBackupAutoKeepData(project.isBackupAutoKeepData());
		setScanLink(project.isScanLink());
	}
	
}
