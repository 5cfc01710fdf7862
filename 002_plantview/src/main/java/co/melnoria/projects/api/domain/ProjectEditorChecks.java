/*
 * A single flag, false until set, that the editor reads to decide whether the account may create a
 * project.
 */
package co.melnoria.projects.api.domain;

/**
 * What the central server allows the account in the project editor.
 */
public class ProjectEditorChecks {

	private boolean createProject;

	public boolean isCreateProject() { return createProject; }
	public void setCreateProject(boolean createProject) { this.createProject = createProject; }
}
