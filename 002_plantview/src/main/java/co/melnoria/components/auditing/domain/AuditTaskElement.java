/*
 * Element audits extend AuditTask, so every element record also carries the task's project, state,
 * times and error, plus the bucket fields added here.
 */
package co.melnoria.components.auditing.domain;

/**
 * Fields shared by the audits of one bucket element worked on by a task.
 */
public abstract class AuditTaskElement extends AuditTask {

	private String bucketHash;
	private String bucketElementHash;
	private String name;
	/**
	 * A Long, so an unknown size stays null rather than 0.
	 */
	private Long size;

	public void setBucketHash(String bucketHash) {
		this.bucketHash = bucketHash;
	}

	public void setBucketElementHash(String bucketElementHash) {
		this.bucketElementHash = bucketElementHash;
	}

	public void setName(String name) {
		this.name = name;
	}

	public void setSize(Long size) {
		this.size = size;
	}
}
