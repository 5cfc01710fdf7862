/*
 * Record of one analysis run over a project task, with its outcome counts, times and error. It has
 * setters only: the values are read through the field-level JSON detection and the reflective
 * toString of AbstractAudit.
 */
package co.melnoria.components.auditing.domain;

import java.util.Date;

public class AuditAnalyzer extends AbstractAudit {

	private String projectId;
	private String taskId;
	private String state;
	private boolean complete;
	private boolean deleteMissing;
	/**
	 * Counters are ints, so a count that is never set reads as 0 rather than absent.
	 */
	private int added;
	private int updated;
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

	public void setComplete(boolean complete) {
		this.complete = complete;
	}

	public void setDeleteMissing(boolean deleteMissing) {
		this.deleteMissing = deleteMissing;
	}

	public void setAdded(int added) {
		this.added = added;
	}

	public void setUpdated(int updated) {
		this.updated = updated;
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
