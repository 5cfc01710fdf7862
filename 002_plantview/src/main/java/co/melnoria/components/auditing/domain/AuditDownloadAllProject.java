/*
 * Per-project record of a download-all task, with the project name and folder, the run state,
 * times and any error. It has setters only; its fields are read through AbstractAudit.
 */
package co.melnoria.components.auditing.domain;

import java.util.Date;

/**
 * One project of a download-all task, sent at start and completed at end.
 */
public class AuditDownloadAllProject extends AbstractAudit {

	private String projectId;
	private String taskId;
	private String projectName;
	private String projectFolder;
	private String state;
	/**
	 * A Boolean rather than a boolean, so a record where the choice was never set keeps null apart
	 * from false.
	 */
	private Boolean onlyAssign;
	private Date startTime;
	private Date endTime;
	private String error;

	public void setProjectId(String projectId) {
		this.projectId = projectId;
	}

	public void setTaskId(String taskId) {
		this.taskId = taskId;
	}

	public void setProjectName(String projectName) {
		this.projectName = projectName;
	}

	public void setProjectFolder(String projectFolder) {
		this.projectFolder = projectFolder;
	}

	public void setState(String state) {
		this.state = state;
	}

	public void setOnlyAssign(Boolean onlyAssign) {
		this.onlyAssign = onlyAssign;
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
