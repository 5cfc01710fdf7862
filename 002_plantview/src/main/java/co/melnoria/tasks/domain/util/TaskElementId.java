/*
 * Holds the composite key of a task element, made of four strings. Equality and hash cover all
 * four fields, so ids can serve as map keys, such as in the context's working map.
 */
package co.melnoria.tasks.domain.util;

import java.util.Objects;

/**
 * Key of a task element: task id, project id, bucket hash and bucket element hash.
 */
public class TaskElementId {

	private String taskId;
	private String projectId;
	private String bucketHash;
	private String bucketElementHash;

	public static TaskElementId with(String taskId, String projectId, String bucketHash, String bucketElementHash) {
		TaskElementId id = new TaskElementId();
		id.taskId = taskId;
		id.projectId = projectId;
		id.bucketHash = bucketHash;
		id.bucketElementHash = bucketElementHash;
		return id;
	}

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

	public String getBucketHash() {
		return bucketHash;
	}

	public void setBucketHash(String bucketHash) {
		this.bucketHash = bucketHash;
	}

	public String getBucketElementHash() {
		return bucketElementHash;
	}

	public void setBucketElementHash(String bucketElementHash) {
		this.bucketElementHash = bucketElementHash;
	}

	@Override
	public boolean equals(Object o) {
		if (this == o) return true;
		// getClass comparison means an instance of a subclass never equals a plain TaskElementId,
		// even when the four fields match.
		if (o == null || getClass() != o.getClass()) return false;
		TaskElementId other = (TaskElementId) o;
		return Objects.equals(taskId, other.taskId) && Objects.equals(projectId, other.projectId)
				&& Objects.equals(bucketHash, other.bucketHash) && Objects.equals(bucketElementHash, other.bucketElementHash);
	}

	@Override
	public int hashCode() {
		// Uses the same four fields as equals, so equal ids always give equal hashes.
		return Objects.hash(taskId, projectId, bucketHash, bucketElementHash);
	}

	@Override
	public String toString() {
		// A null field prints as "null" within the slash-joined string.
		return taskId + "/" + projectId + "/" + bucketHash + "/" + bucketElementHash;
	}
}
