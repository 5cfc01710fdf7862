/*
 * Holds one row of a tag set on a hotspot: a three-string key with value equality plus the
 * ProjectTag it refers to. ProjectsRepository takes bare keys in bulkInsertProjectHotspotTag and
 * whole objects in the Manager variants, and returns these objects from the listProjectHotspotTag
 * queries.
 */
package co.melnoria.projects.domain;

import java.io.Serializable;
import java.util.Objects;

/**
 * A project tag set on a project hotspot.
 */
public class ProjectHotspotTag {

	public static class ProjectHotspotTagId implements Serializable {

		private static final long serialVersionUID = 1L;

		private String projectId;
		private String hotspotId;
		private String tagId;

		/**
		 * Builds a filled key in one call; for example, with("p1", "h1", "t1") equals any other id
		 * holding those three values. Null arguments are stored unchanged and still compare equal
		 * to null.
		 */
		public static ProjectHotspotTagId with(String projectId, String hotspotId, String tagId) {
			ProjectHotspotTagId id = new ProjectHotspotTagId();
			id.projectId = projectId;
			id.hotspotId = hotspotId;
			id.tagId = tagId;
			return id;
		}

		public String getProjectId() { return projectId; }
		public void setProjectId(String projectId) { this.projectId = projectId; }
		public String getHotspotId() { return hotspotId; }
		public void setHotspotId(String hotspotId) { this.hotspotId = hotspotId; }
		public String getTagId() { return tagId; }
		public void setTagId(String tagId) { this.tagId = tagId; }

		@Override
		public boolean equals(Object o) {
			if (this == o) return true;
			if (!(o instanceof ProjectHotspotTagId)) return false;
			ProjectHotspotTagId other = (ProjectHotspotTagId) o;
			return Objects.equals(projectId, other.projectId) && Objects.equals(hotspotId, other.hotspotId)
					&& Objects.equals(tagId, other.tagId);
		}

		@Override
		public int hashCode() { return Objects.hash(projectId, hotspotId, tagId); }

		@Override
		public String toString() { return "ProjectHotspotTagId [projectId=" + projectId + ", hotspotId=" + hotspotId + ", tagId=" + tagId + "]"; }
	}

	/**
	 * Pre-created so the key can be filled through getId() without a setId call.
	 */
	private ProjectHotspotTagId id = new ProjectHotspotTagId();
	private ProjectTag projectTag;

	public ProjectHotspotTagId getId() { return id; }
	public void setId(ProjectHotspotTagId id) { this.id = id; }
	public ProjectTag getProjectTag() { return projectTag; }
	public void setProjectTag(ProjectTag projectTag) { this.projectTag = projectTag; }
}
