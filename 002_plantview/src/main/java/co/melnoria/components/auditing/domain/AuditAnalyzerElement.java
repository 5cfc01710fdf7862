/*
 * Record of one element handled in an analysis task: its bucket and element hashes, name, type,
 * size, the action taken, state, times and error. Like the other audits it has setters only, and
 * its fields are read through AbstractAudit.
 */
package co.melnoria.components.auditing.domain;

import java.util.Date;

public class AuditAnalyzerElement extends AbstractAudit {

	private String projectId;
	private String taskId;
	private String bucketHash;
	private String bucketElementHash;
	private String name;
	private String mimeType;
	/**
	 * Size is a Long, so an unknown size stays null instead of showing as 0.
	 */
	private Long size;
	private String action;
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

	public void setBucketHash(String bucketHash) {
		this.bucketHash = bucketHash;
	}

	public void setBucketElementHash(String bucketElementHash) {
		this.bucketElementHash = bucketElementHash;
	}

	public void setName(String name) {
		this.name = name;
	}

	public void setMimeType(String mimeType) {
		this.mimeType = mimeType;
	}

	public void setSize(Long size) {
		this.size = size;
	}

	public void setAction(String action) {
		this.action = action;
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
