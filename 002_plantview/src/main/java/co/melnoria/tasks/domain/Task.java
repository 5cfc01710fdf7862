/*
 * Holds a background job and its progress. It is built through a Builder that fills one Task
 * instance in place, then changed by setters as the job runs. A task's state moves from RUNNING,
 * through CANCELLING when asked, to DONE, ERROR or CANCELLED. isRunning and isTerminated split
 * these states into two groups, and null falls in neither. targetTotal and targetDone are nullable
 * Integers that TaskContext sets and increments while the work proceeds.
 */
package co.melnoria.tasks.domain;

import java.util.Date;
import java.util.UUID;

/**
 * A background job (analysis, storage transfer, cleaning, ...) persisted in table tasks.
 */
public class Task {

	public enum State {
		RUNNING, CANCELLING, CANCELLED, DONE, ERROR
	}

	private String id;
	private String name;
	private String partitionKey;
	private String projectId;
	private String description;
	private State state;
	private String message;
	private Date initDate;
	private Date endDate;
	private Integer targetTotal;
	private Integer targetDone;

	/**
	 * A new task with a fresh id.
	 */
	public static Builder builder() {
		// UUID.randomUUID gives a random version-4 id string.
		return new Builder(UUID.randomUUID().toString());
	}

	public static Builder builderById(String id) {
		return new Builder(id);
	}

	public static Builder builderByName(String name) {
		// The task has no id, which a caller sets later if it needs one.
		return new Builder(null).name(name);
	}

	public static class Builder {
		/**
		 * build returns this same instance, so calling the builder again after build changes the
		 * task already handed out.
		 */
		private final Task task = new Task();

		private Builder(String id) {
			task.id = id;
		}

		public Builder name(String name) {
			task.name = name;
			return this;
		}

		public Builder partitionKey(String partitionKey) {
			task.partitionKey = partitionKey;
			return this;
		}

		public Builder projectId(String projectId) {
			task.projectId = projectId;
			return this;
		}

		/**
		 * Project id, with the project name as the task description.
		 */
		public Builder project(String projectId, String projectName) {
			task.projectId = projectId;
			task.description = projectName;
			return this;
		}

		public Builder state(State state) {
			task.state = state;
			return this;
		}

		public Builder startNow() {
			// Sets the state and the start date together, so a started task always has an init
			// date.
			task.state = State.RUNNING;
			task.initDate = new Date();
			return this;
		}

		public Builder cancelNow() {
			task.state = State.CANCELLED;
			// A task built this way is terminated at once, with its end date set.
			task.endDate = new Date();
			return this;
		}

		public Task build() {
			return task;
		}
	}

	public boolean isRunning() {
		// A task being cancelled still counts as running, because its work has not stopped yet.
		return state == State.RUNNING || state == State.CANCELLING;
	}

	public boolean isDone() {
		return state == State.DONE;
	}

	public boolean isTerminated() {
		return state == State.DONE || state == State.ERROR || state == State.CANCELLED;
	}

	public String getId() {
		return id;
	}

	public void setId(String id) {
		this.id = id;
	}

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public String getPartitionKey() {
		return partitionKey;
	}

	public void setPartitionKey(String partitionKey) {
		this.partitionKey = partitionKey;
	}

	public String getProjectId() {
		return projectId;
	}

	public void setProjectId(String projectId) {
		this.projectId = projectId;
	}

	public String getDescription() {
		return description;
	}

	public void setDescription(String description) {
		this.description = description;
	}

	public State getState() {
		return state;
	}

	public void setState(State state) {
		this.state = state;
	}

	public String getMessage() {
		return message;
	}

	public void setMessage(String message) {
		this.message = message;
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

	public Integer getTargetTotal() {
		return targetTotal;
	}

	public void setTargetTotal(Integer targetTotal) {
		this.targetTotal = targetTotal;
	}

	public Integer getTargetDone() {
		return targetDone;
	}

	public void setTargetDone(Integer targetDone) {
		this.targetDone = targetDone;
	}

	@Override
	public String toString() {
		return "Task [id=" + id + ", name=" + name + ", projectId=" + projectId + ", state=" + state + "]";
	}
}
