/*
 * Tracks one project within a download-all task. It holds a composite id of task and project, the
 * display name and folder, an onlyAssign flag, and a progress state with start and end dates and a
 * message. A new instance starts in INIT with an empty id object, so the id's parts can be filled
 * in through getId().
 */
package co.melnoria.plantview.local.components.downloadall.domain;

import java.util.Date;
import java.util.Objects;

/**
 * One project of a download-all task.
 */
public class DownloadAllTaskProject {

	public enum State {
		INIT, WORKING, DONE, FAILED
	}

	/**
	 * Composite key whose equality and hash both use taskId and projectId and tolerate nulls, so
	 * it works as a key in hash maps and sets.
	 */
	public static class DownloadAllTaskProjectId {
		private String taskId;
		private String projectId;

		public String getTaskId() {
			return taskId;
		}

		public void setTaskId(String taskId) {
			this.taskId = taskId;
		}

		public String getProjectId() {
			return projectId;
		}

		public void setProjectId(String projectId) {
			this.projectId = projectId;
		}

		@Override
		public boolean equals(Object o) {
			if (this == o) return true;
			// The instanceof test means a subclass instance with the same two fields compares
			// equal.
			if (!(o instanceof DownloadAllTaskProjectId)) return false;
			DownloadAllTaskProjectId other = (DownloadAllTaskProjectId) o;
			return Objects.equals(taskId, other.taskId) && Objects.equals(projectId, other.projectId);
		}

		@Override
		public int hashCode() {
			return Objects.hash(taskId, projectId);
		}

		@Override
		public String toString() {
			// Prints as taskId/projectId, for example "t1/p9". A missing part prints as "null".
			return taskId + "/" + projectId;
		}
	}

	/**
	 * Non-null on a new instance, so getId().setTaskId(...) works right away. setId can still
	 * replace it or set it to null.
	 */
	private DownloadAllTaskProjectId id = new DownloadAllTaskProjectId();
	private String projectName;
	private String projectFolder;
	private boolean onlyAssign;
	/**
	 * No transitions are enforced here. setState accepts any state, in any order.
	 */
	private State state = State.INIT;
	private Date initDate;
	private Date endDate;
	private String message;

	public DownloadAllTaskProjectId getId() {
		return id;
	}

	public void setId(DownloadAllTaskProjectId id) {
		this.id = id;
	}

	public String getProjectName() {
		return projectName;
	}

	public void setProjectName(String projectName) {
		this.projectName = projectName;
	}

	public String getProjectFolder() {
		return projectFolder;
	}

	public void setProjectFolder(String projectFolder) {
		this.projectFolder = projectFolder;
	}

	public boolean isOnlyAssign() {
		return onlyAssign;
	}

	public void setOnlyAssign(boolean onlyAssign) {
		this.onlyAssign = onlyAssign;
	}

	public State getState() {
		return state;
	}

	public void setState(State state) {
		this.state = state;
	}

	public Date getInitDate() {
		return initDate;
	}

	public void setInitDate(Date initDate) {
		this.initDate = initDate;
	}

	public Date getEndDate() {
		return endDate;
	}

	public void setEndDate(Date endDate) {
		this.endDate = endDate;
	}

	public String getMessage() {
		return message;
	}

	public void setMessage(String message) {
		this.message = message;
	}
}
