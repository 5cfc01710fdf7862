/*
 * Keeps a small copy of a Project, reading its id, name, check-in date and check-in message once
 * at construction. Callers build it with of and read it through getters only.
 */
package co.melnoria.plantview.local.components.service.datamove;

import co.melnoria.projects.domain.Project;

import java.util.Date;

public class SqueezeProject {

	String id;
	String name;
	Date checkinDate;
	String checkinMessage;

	public String getId() {
		return id;
	}

	public String getName() {
		return name;
	}

	public Date getCheckinDate() {
		return checkinDate;
	}

	public String getCheckinMessage() {
		return checkinMessage;
	}

	/**
	 * A null project throws NullPointerException on the first getter call.
	 */
	SqueezeProject(Project project) {
		this.id = project.getId();
		this.name = project.getName();
		this.checkinDate = project.getCheckinDate();
		this.checkinMessage = project.getCheckinMessage();
	}

	/**
	 * Static factory that wraps the package-private constructor.
	 */
	public static SqueezeProject of(Project project) {
		return new SqueezeProject(project);
	}

	@Override
	public String toString() {
		return "SqueezeProject [" + (id != null ? "id=" + id + ", " : "") + (name != null ? "name=" + name + ", " : "")
				+ (checkinDate != null ? "checkinDate=" + checkinDate + ", " : "")
				+ (checkinMessage != null ? "checkinMessage=" + checkinMessage : "") + "]";
	}

}
