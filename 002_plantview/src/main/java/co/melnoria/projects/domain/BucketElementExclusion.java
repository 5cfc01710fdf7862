/*
 * Holds one bucket element, given by project id, bucket hash and element hash, together with the
 * share owner it is hidden from. It is a plain mutable holder with no logic, and every field stays
 * null until it is set.
 */
package co.melnoria.projects.domain;

/**
 * A bucket element hidden from one company (shareOwnerId = id of the company the project is shared to).
 */
public class BucketElementExclusion {

	private String projectId;
	private String bucketHash;
	private String bucketElementHash;
	/**
	 * This is the only field that ties the exclusion to a company; the other three fields name the
	 * element.
	 */
	private String shareOwnerId;

	public String getProjectId() { return projectId; }
	public void setProjectId(String projectId) { this.projectId = projectId; }
	public String getBucketHash() { return bucketHash; }
	public void setBucketHash(String bucketHash) { this.bucketHash = bucketHash; }
	public String getBucketElementHash() { return bucketElementHash; }
	public void setBucketElementHash(String bucketElementHash) { this.bucketElementHash = bucketElementHash; }
	public String getShareOwnerId() { return shareOwnerId; }
	public void setShareOwnerId(String shareOwnerId) { this.shareOwnerId = shareOwnerId; }
}
