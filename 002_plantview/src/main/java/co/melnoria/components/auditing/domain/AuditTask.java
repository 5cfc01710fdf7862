/*
 * Base for task-run audits: project, task id and name, state, start and end times, and error. It
 * has setters only; the values are read through AbstractAudit's field-level JSON detection and
 * toString.
 */
package co.melnoria.components.auditing.domain;

import java.util.Date;

/**
 * Fields shared by the audits of one task run (start and end).
 */
public abstract class AuditTask extends AbstractAudit {

	/**
	 * All fields are objects, so any that are never set stay null.
	 */
	private String projectId;
	private String taskId;
	private String taskName;
	private String state;
	private Date startTime;
	private Date endTime;
	private String error;

	public void setProjectId(String projectId) {
		this.projectId = projectId;
	}

	public void setTaskId(String taskId) {
		this.taskId = taskId;
	}

	public void setTaskName(String taskName) {
		this.taskName = taskName;
	}

	public void setState(String state) {
		this.state = state;
	}

	public void setStartTime(Date startTime) {
		this.startTime = startTime;
	}

	public void setEndTime(Date endTime) {
		this.endTime = endTime;
	}

	public void setError(String error) {
		this.error = error;
	}
}
