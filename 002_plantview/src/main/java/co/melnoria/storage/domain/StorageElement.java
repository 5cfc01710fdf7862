/*
 * Describes one file kept on a company storage for a bucket element of a project. It holds a
 * composite id, the name used in the project folder, size and checksums, and the upload and
 * download state with their dates. Instances are plain mutable beans; the nested StorageElementId
 * is the key and defines equality.
 */
package co.melnoria.storage.domain;

import java.util.Date;
import java.util.Objects;

/**
 * The storage copy of a bucket element: a file named name in the project folder on the storage.
 */
public class StorageElement {

	/**
	 * A key of three strings. equals and hashCode both cover all three fields, so equal keys hash
	 * alike in maps and sets, and two null fields count as equal. toString joins them with "/", as
	 * in "p1/b1/e1".
	 */
	public static class StorageElementId {
		private String projectId;
		private String bucketHash;
		private String bucketElementHash;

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
			if (!(o instanceof StorageElementId)) return false;
			StorageElementId other = (StorageElementId) o;
			return Objects.equals(projectId, other.projectId) && Objects.equals(bucketHash, other.bucketHash)
					&& Objects.equals(bucketElementHash, other.bucketElementHash);
		}

		@Override
		public int hashCode() {
			return Objects.hash(projectId, bucketHash, bucketElementHash);
		}

		@Override
		public String toString() {
			return projectId + "/" + bucketHash + "/" + bucketElementHash;
		}
	}

	/**
	 * Starts non-null, so getId().setProjectId(...) works on a new instance; setId can still
	 * replace it, with null included.
	 */
	private StorageElementId id = new StorageElementId();
	private String name;
	/**
	 * size and diskUsage are Longs and may be null; unboxing them to long then throws
	 * NullPointerException.
	 */
	private Long size;
	private String checksum;
	private String bucketElementChecksum;
	private String bucketElementMimeType;
	/**
	 * uploaded is a Boolean that may be null, while downloaded is a primitive that starts false;
	 * code reading uploaded must handle null before unboxing it.
	 */
	private Boolean uploaded;
	private Date uploadDate;
	private boolean downloaded;
	private Date downloadDate;
	private Long diskUsage;

	public StorageElementId getId() {
		return id;
	}

	public void setId(StorageElementId id) {
		this.id = id;
	}

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public Long getSize() {
		return size;
	}

	public void setSize(Long size) {
		this.size = size;
	}

	public String getChecksum() {
		return checksum;
	}

	public void setChecksum(String checksum) {
		this.checksum = checksum;
	}

	public String getBucketElementChecksum() {
		return bucketElementChecksum;
	}

	public void setBucketElementChecksum(String bucketElementChecksum) {
		this.bucketElementChecksum = bucketElementChecksum;
	}

	public String getBucketElementMimeType() {
		return bucketElementMimeType;
	}

	public void setBucketElementMimeType(String bucketElementMimeType) {
		this.bucketElementMimeType = bucketElementMimeType;
	}

	public Boolean getUploaded() {
		return uploaded;
	}

	public void setUploaded(Boolean uploaded) {
		this.uploaded = uploaded;
	}

	public Date getUploadDate() {
		return uploadDate;
	}

	public void setUploadDate(Date uploadDate) {
		this.uploadDate = uploadDate;
	}

	public boolean isDownloaded() {
		return downloaded;
	}

	public void setDownloaded(boolean downloaded) {
		this.downloaded = downloaded;
	}

	public Date getDownloadDate() {
		return downloadDate;
	}

	public void setDownloadDate(Date downloadDate) {
		this.downloadDate = downloadDate;
	}

	public Long getDiskUsage() {
		return diskUsage;
	}

	public void setDiskUsage(Long diskUsage) {
		this.diskUsage = diskUsage;
	}

	@Override
	public String toString() {
		// Prints only the id and the name; size, checksums and dates are left out.
		return "StorageElement [id=" + id + ", name=" + name + "]";
	}
}
