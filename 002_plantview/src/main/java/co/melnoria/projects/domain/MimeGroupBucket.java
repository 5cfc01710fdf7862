/*
 * Links one mime group, by key and priority, to a bucket hash and its folder. It is a plain holder
 * with no logic.
 */
package co.melnoria.projects.domain;

/**
 * A bucket (folder) holding elements of one mime group: group key and priority, bucket hash and folder.
 */
public class MimeGroupBucket {

	private String groupKey;
	/**
	 * This is a nullable Integer, unlike MimeGroup's int priority, so a missing priority reads as
	 * null rather than 0.
	 */
	private Integer priority;
	private String bucketHash;
	private String folder;

	public String getGroupKey() { return groupKey; }
	public void setGroupKey(String groupKey) { this.groupKey = groupKey; }
	public Integer getPriority() { return priority; }
	public void setPriority(Integer priority) { this.priority = priority; }
	public String getBucketHash() { return bucketHash; }
	public void setBucketHash(String bucketHash) { this.bucketHash = bucketHash; }
	public String getFolder() { return folder; }
	public void setFolder(String folder) { this.folder = folder; }
}
