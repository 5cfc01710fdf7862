/*
 * Record of one cleaning run over a project task: how many elements it saw, deleted or failed on,
 * plus its state, times and error. It has setters only; its fields are read through AbstractAudit.
 */
package co.melnoria.components.auditing.domain;

import java.util.Date;

public class AuditCleaner extends AbstractAudit {

	private String projectId;
	private String taskId;
	private String state;
	/**
	 * Counts default to 0 when never set.
	 */
	private int elements;
	private int deleted;
	private int errors;
	private Date startTime;
	private Date endTime;
	private String error;

	public void setProjectId(String projectId) {
		this.projectId = projectId;
	}

	public void setTaskId(String taskId) {
		this.taskId = taskId;
	}

	public void setState(String state) {
		this.state = state;
	}

	public void setElements(int elements) {
		this.elements = elements;
	}

	public void setDeleted(int deleted) {
		this.deleted = deleted;
	}

	public void setErrors(int errors) {
		this.errors = errors;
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
