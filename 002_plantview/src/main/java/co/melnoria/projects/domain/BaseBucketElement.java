/*
 * Identifies a project file by three strings held in the nested BucketElementId, with name and
 * MIME type beside it. The id orders by project id, then bucket hash, then element hash, and its
 * equals and hashCode use the same three fields, so sorting and hash lookups agree. The shorter
 * factory forms leave the later parts null, which sorts before any value.
 */
package co.melnoria.projects.domain;

import java.io.Serializable;
import java.util.Comparator;
import java.util.Objects;

/**
 * The identity of a file of a project: project id, bucket (folder) hash and element hash.
 */
public class BaseBucketElement implements Serializable {

	private static final long serialVersionUID = 1L;

	public static class BucketElementId implements Serializable, Comparable<BucketElementId> {

		private static final long serialVersionUID = 1L;

		/**
		 * Each key compares with nulls first, e.g. with("p") sorts before with("p", "a"), which
		 * sorts before with("p", "a", "x"); compareTo returns 0 exactly when equals is true.
		 */
		private static final Comparator<BucketElementId> ORDER = Comparator
				.comparing(BucketElementId::getProjectId, Comparator.nullsFirst(Comparator.<String>naturalOrder()))
				.thenComparing(BucketElementId::getBucketHash, Comparator.nullsFirst(Comparator.<String>naturalOrder()))
				.thenComparing(BucketElementId::getHash, Comparator.nullsFirst(Comparator.<String>naturalOrder()));

		private String projectId;
		private String bucketHash;
		private String hash;

		/**
		 * Leaves bucket hash and element hash null, so the id addresses a whole project; the
		 * two-argument form addresses one bucket.
		 */
		public static BucketElementId with(String projectId) {
			return with(projectId, null, null);
		}

		public static BucketElementId with(String projectId, String bucketHash) {
			return with(projectId, bucketHash, null);
		}

		public static BucketElementId with(String projectId, String bucketHash, String hash) {
			BucketElementId id = new BucketElementId();
			id.projectId = projectId;
			id.bucketHash = bucketHash;
			id.hash = hash;
			return id;
		}

		public String getProjectId() { return projectId; }
		public void setProjectId(String projectId) { this.projectId = projectId; }
		public String getBucketHash() { return bucketHash; }
		public void setBucketHash(String bucketHash) { this.bucketHash = bucketHash; }
		public String getHash() { return hash; }
		public void setHash(String hash) { this.hash = hash; }

		/**
		 * Bucket hash and element hash, e.g. "scans/pump.jpg".
		 */
		public String toShortPath() {
			// Plain concatenation, so a missing part prints as "null", e.g. with("p", "scans")
			// gives "scans/null".
			return bucketHash + "/" + hash;
		}

		@Override
		public int compareTo(BucketElementId other) {
			return ORDER.compare(this, other);
		}

		@Override
		public boolean equals(Object o) {
			if (this == o) return true;
			if (!(o instanceof BucketElementId)) return false;
			BucketElementId other = (BucketElementId) o;
			return Objects.equals(projectId, other.projectId) && Objects.equals(bucketHash, other.bucketHash)
					&& Objects.equals(hash, other.hash);
		}

		@Override
		public int hashCode() { return Objects.hash(projectId, bucketHash, hash); }

		@Override
		public String toString() {
			return "BucketElementId [projectId=" + projectId + ", bucketHash=" + bucketHash + ", hash=" + hash + "]";
		}
	}

	/**
	 * Starts as an empty id rather than null, so getId() returns an id with all parts null until
	 * one is set.
	 */
	protected BucketElementId id = new BucketElementId();
	protected String name;
	protected String mimeType;

	public BucketElementId getId() { return id; }
	public void setId(BucketElementId id) { this.id = id; }
	public String getName() { return name; }
	public void setName(String name) { this.name = name; }
	public String getMimeType() { return mimeType; }
	public void setMimeType(String mimeType) { this.mimeType = mimeType; }
}
