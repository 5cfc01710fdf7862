/*
 * Holds a named tag of a project, keyed by project id and tag id; ProjectHotspotTag points to one
 * of these, and the repository selects, inserts, updates and deletes tags by this key.
 */
package co.melnoria.projects.domain;

import java.io.Serializable;
import java.util.Objects;

public class ProjectTag implements Serializable {

	private static final long serialVersionUID = 1L;

	/**
	 * The key has value equality on projectId and tagId through Objects.equals, so it works as a
	 * map key or set element as long as its fields do not change while it is stored.
	 */
	public static class ProjectTagId implements Serializable {

		private static final long serialVersionUID = 1L;

		private String projectId;
		private String tagId;

		public String getProjectId() { return projectId; }
		public void setProjectId(String projectId) { this.projectId = projectId; }
		public String getTagId() { return tagId; }
		public void setTagId(String tagId) { this.tagId = tagId; }

		@Override
		public boolean equals(Object o) {
			if (this == o) return true;
			if (!(o instanceof ProjectTagId)) return false;
			ProjectTagId other = (ProjectTagId) o;
			return Objects.equals(projectId, other.projectId) && Objects.equals(tagId, other.tagId);
		}

		@Override
		public int hashCode() { return Objects.hash(projectId, tagId); }

		@Override
		public String toString() { return "ProjectTagId [projectId=" + projectId + ", tagId=" + tagId + "]"; }
	}

	private ProjectTagId id = new ProjectTagId();
	private String name;

	public ProjectTagId getId() { return id; }
	public void setId(ProjectTagId id) { this.id = id; }
	public String getName() { return name; }
	public void setName(String name) { this.name = name; }
}
