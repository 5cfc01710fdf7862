package co.melnoria.components.auditing.domain;

import java.util.Date;

public class AuditE57PvzElement extends AbstractAudit {

	private String projectId;
	private String taskId;
	private String taskName;
	private String bucketHash;
	private String bucketElementHash;
	private Integer scanIndex;
	private String name;
	private String scanName;
	private Long size;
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

	public void setBucketHash(String bucketHash) {
		this.bucketHash = bucketHash;
	}

	public void setBucketElementHash(String bucketElementHash) {
		this.bucketElementHash = bucketElementHash;
	}

	public void setScanIndex(Integer scanIndex) {
		this.scanIndex = scanIndex;
	}

	public void setName(String name) {
		this.name = name;
	}

	public void setScanName(String scanName) {
		this.scanName = scanName;
	}

	public void setSize(Long size) {
		this.size = size;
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
