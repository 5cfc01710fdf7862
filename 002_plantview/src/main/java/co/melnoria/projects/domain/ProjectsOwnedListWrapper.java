/*
 * Carries a list of ProjectOwned together with a canCreateProjects flag, so both travel as one
 * object.
 */
package co.melnoria.projects.domain;

import java.util.List;

public class ProjectsOwnedListWrapper {

	private List<ProjectOwned> projects;
	private boolean canCreateProjects;

	public List<ProjectOwned> getProjects() { return projects; }
	public void setProjects(List<ProjectOwned> projects) { this.projects = projects; }
	public boolean isCanCreateProjects() { return canCreateProjects; }
	public void setCanCreateProjects(boolean canCreateProjects) { this.canCreateProjects = canCreateProjects; }
}
