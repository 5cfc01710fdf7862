/*
 * Holds one hotspot-to-element link row: a four-string key with value equality, the linked
 * BucketElement, a downloaded flag and a MimeGroup. ProjectsRepository inserts these in lists
 * through insertProjectHotspotLinkMultiple, deletes one by its full key through
 * deleteProjectHotspotLink, and returns them from listProjectHotspotLink and
 * listProjectHotspotLinkByHotspotId.
 */
package co.melnoria.projects.domain;

import java.io.Serializable;
import java.util.Objects;

/**
 * A bucket element linked to a project hotspot.
 */
public class ProjectHotspotLink {

	/**
	 * The key is compared field by field through Objects.equals, so null fields match null fields,
	 * and two fresh ids with nothing set are equal and share a hash code. Because equals uses
	 * instanceof, a subclass instance with the same four values is also equal. Changing a field
	 * while the id sits in a hash set or map key loses the entry.
	 */
	public static class ProjectHotspotLinkId implements Serializable {

		private static final long serialVersionUID = 1L;

		private String projectId;
		private String hotspotId;
		private String bucketHash;
		private String bucketElementHash;

		public String getProjectId() { return projectId; }
		public void setProjectId(String projectId) { this.projectId = projectId; }
		public String getHotspotId() { return hotspotId; }
		public void setHotspotId(String hotspotId) { this.hotspotId = hotspotId; }
		public String getBucketHash() { return bucketHash; }
		public void setBucketHash(String bucketHash) { this.bucketHash = bucketHash; }
		public String getBucketElementHash() { return bucketElementHash; }
		public void setBucketElementHash(String bucketElementHash) { this.bucketElementHash = bucketElementHash; }

		@Override
		public boolean equals(Object o) {
			if (this == o) return true;
			if (!(o instanceof ProjectHotspotLinkId)) return false;
			ProjectHotspotLinkId other = (ProjectHotspotLinkId) o;
			return Objects.equals(projectId, other.projectId) && Objects.equals(hotspotId, other.hotspotId)
					&& Objects.equals(bucketHash, other.bucketHash) && Objects.equals(bucketElementHash, other.bucketElementHash);
		}

		@Override
		public int hashCode() { return Objects.hash(projectId, hotspotId, bucketHash, bucketElementHash); }

		@Override
		public String toString() {
			return "ProjectHotspotLinkId [projectId=" + projectId + ", hotspotId=" + hotspotId + ", bucketHash=" + bucketHash
					+ ", bucketElementHash=" + bucketElementHash + "]";
		}
	}

	/**
	 * Created up front so callers can fill the key through getId().setProjectId(...) without
	 * calling setId; after setId(null) that pattern throws a NullPointerException.
	 */
	private ProjectHotspotLinkId id = new ProjectHotspotLinkId();
	private BucketElement bucketElement;
	private boolean downloaded;
	private MimeGroup mimeGroup;

	public ProjectHotspotLinkId getId() { return id; }
	public void setId(ProjectHotspotLinkId id) { this.id = id; }
	public BucketElement getBucketElement() { return bucketElement; }
	public void setBucketElement(BucketElement bucketElement) { this.bucketElement = bucketElement; }
	public boolean isDownloaded() { return downloaded; }
	public void setDownloaded(boolean downloaded) { this.downloaded = downloaded; }
	public MimeGroup getMimeGroup() { return mimeGroup; }
	public void setMimeGroup(MimeGroup mimeGroup) { this.mimeGroup = mimeGroup; }
}
