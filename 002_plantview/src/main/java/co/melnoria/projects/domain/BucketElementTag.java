/*
 * Links one bucket element to one project tag by copying the element's three key parts and storing
 * them next to the tag id. The static factory builds it from a BucketElementId.
 */
package co.melnoria.projects.domain;

import co.melnoria.projects.domain.BaseBucketElement.BucketElementId;

/**
 * A project tag set on a bucket element.
 */
public class BucketElementTag {

	private String projectId;
	private String bucketHash;
	private String bucketElementHash;
	private String tagId;

	/**
	 * Copies projectId and bucketHash straight across, but the element's own hash comes from
	 * getHash() and lands in bucketElementHash. A null beId throws a NullPointerException; a null
	 * tagId is stored as is.
	 */
	public static BucketElementTag of(BucketElementId beId, String tagId) {
		BucketElementTag bet = new BucketElementTag();
		bet.projectId = beId.getProjectId();
		bet.bucketHash = beId.getBucketHash();
		bet.bucketElementHash = beId.getHash();
		bet.tagId = tagId;
		return bet;
	}

	public String getProjectId() { return projectId; }
	public void setProjectId(String projectId) { this.projectId = projectId; }
	public String getBucketHash() { return bucketHash; }
	public void setBucketHash(String bucketHash) { this.bucketHash = bucketHash; }
	public String getBucketElementHash() { return bucketElementHash; }
	public void setBucketElementHash(String bucketElementHash) { this.bucketElementHash = bucketElementHash; }
	public String getTagId() { return tagId; }
	public void setTagId(String tagId) { this.tagId = tagId; }
}
