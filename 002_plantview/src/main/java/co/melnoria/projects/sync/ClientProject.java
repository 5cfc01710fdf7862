/*
 * Holds a snapshot of one Project taken by build: its id and check-in date, plus an imported flag
 * that the caller supplies. The getters and setters let the same three fields be read or filled
 * without going through build.
 */
package co.melnoria.projects.sync;

import co.melnoria.projects.domain.Project;

import java.util.Date;

/**
 * What the workspace holds of one project, sent to the central server to check that local and cloud
 * project lists still match.
 */
public class ClientProject {

	private String id;
	private Date checkinDate;
	private boolean imported;

	/**
	 * project must not be null, because its getters are called directly; the values are read once,
	 * when build runs.
	 */
	public static ClientProject build(Project project, boolean imported) {
		ClientProject clientProject = new ClientProject();
		clientProject.id = project.getId();
		clientProject.checkinDate = project.getCheckinDate();
		clientProject.imported = imported;
		return clientProject;
	}

	public String getId() { return id; }
	public void setId(String id) { this.id = id; }
	public Date getCheckinDate() { return checkinDate; }
	public void setCheckinDate(Date checkinDate) { this.checkinDate = checkinDate; }
	public boolean isImported() { return imported; }
	public void setImported(boolean imported) { this.imported = imported; }
}
