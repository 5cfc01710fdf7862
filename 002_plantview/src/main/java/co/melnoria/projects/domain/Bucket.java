/*
 * Models a project folder keyed by project id and hash, with a folder name and a Type. dummyFolder
 * builds a FOLDER bucket from the hash alone for the case where no stored bucket is at hand.
 * BucketId defines equality on both parts, but Bucket itself overrides no equals, so two Bucket
 * objects with the same id remain distinct keys.
 */
package co.melnoria.projects.domain;

import java.io.Serializable;
import java.util.Objects;

/**
 * A folder of a project; its elements are the bucket elements with the same bucket hash.
 */
public class Bucket implements Serializable {

	private static final long serialVersionUID = 1L;

	public enum Type {
		ROOT, FOLDER, MIME, MAP, BLACK, PLACEHOLDER
	}

	public static class BucketId implements Serializable {

		private static final long serialVersionUID = 1L;

		private String projectId;
		private String hash;

		/**
		 * Two ids are equal only when both project id and hash match; hashCode uses the same pair.
		 */
		public static BucketId with(String projectId, String hash) {
			BucketId id = new BucketId();
			id.projectId = projectId;
			id.hash = hash;
			return id;
		}

		public String getProjectId() { return projectId; }
		public void setProjectId(String projectId) { this.projectId = projectId; }
		public String getHash() { return hash; }
		public void setHash(String hash) { this.hash = hash; }

		@Override
		public boolean equals(Object o) {
			if (this == o) return true;
			if (!(o instanceof BucketId)) return false;
			BucketId other = (BucketId) o;
			return Objects.equals(projectId, other.projectId) && Objects.equals(hash, other.hash);
		}

		@Override
		public int hashCode() { return Objects.hash(projectId, hash); }

		@Override
		public String toString() { return "BucketId [projectId=" + projectId + ", hash=" + hash + "]"; }
	}

	/**
	 * Starts as an empty id, not null, so getId() is usable before setId.
	 */
	private BucketId id = new BucketId();
	private String folder;
	private Type type;

	/**
	 * A FOLDER bucket standing in for one that was not loaded: the folder is the bucket hash.
	 */
	public static Bucket dummyFolder(String projectId, String hash) {
		Bucket bucket = new Bucket();
		bucket.id = BucketId.with(projectId, hash);
		// The hash doubles as the folder name, e.g. dummyFolder("p", "scans") gives folder "scans"
		// and type FOLDER.
		bucket.folder = hash;
		bucket.type = Type.FOLDER;
		return bucket;
	}

	public BucketId getId() { return id; }
	public void setId(BucketId id) { this.id = id; }
	public String getFolder() { return folder; }
	public void setFolder(String folder) { this.folder = folder; }
	public Type getType() { return type; }
	public void setType(Type type) { this.type = type; }

	@Override
	public String toString() { return "Bucket [id=" + id + ", folder=" + folder + ", type=" + type + "]"; }
}
