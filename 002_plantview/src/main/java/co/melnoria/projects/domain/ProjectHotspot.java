/*
 * Adds to the base hotspot a composite id, a list of coordinate entries and a merge flag. The
 * nested id class gives value equality over project and hotspot id.
 */
package co.melnoria.projects.domain;

import java.io.Serializable;
import java.util.List;
import java.util.Objects;

/**
 * Title, update type and update date come from BaseProjectHotspot and are used here only in
 * toString.
 */
public class ProjectHotspot extends BaseProjectHotspot {

	/**
	 * A two-part key; as a Serializable value it can travel with the hotspot.
	 */
	public static class ProjectHotspotId implements Serializable {

		private static final long serialVersionUID = 1L;

		private String projectId;
		private String hotspotId;

		public static ProjectHotspotId with(String projectId, String hotspotId) {
			// Both parts are stored as given, with no null check.
			ProjectHotspotId id = new ProjectHotspotId();
			id.projectId = projectId;
			id.hotspotId = hotspotId;
			return id;
		}

		public String getProjectId() { return projectId; }
		public void setProjectId(String projectId) { this.projectId = projectId; }
		public String getHotspotId() { return hotspotId; }
		public void setHotspotId(String hotspotId) { this.hotspotId = hotspotId; }

		@Override
		public boolean equals(Object o) {
			if (this == o) return true;
			if (!(o instanceof ProjectHotspotId)) return false;
			ProjectHotspotId other = (ProjectHotspotId) o;
			// Both parts must match, and nulls match each other. The hash below uses the same two
			// fields.
			return Objects.equals(projectId, other.projectId) && Objects.equals(hotspotId, other.hotspotId);
		}

		@Override
		public int hashCode() { return Objects.hash(projectId, hotspotId); }

		@Override
		public String toString() { return "ProjectHotspotId [projectId=" + projectId + ", hotspotId=" + hotspotId + "]"; }
	}

	/**
	 * The id starts as an empty key, so a new hotspot never has a null id until setId(null) is
	 * called.
	 */
	protected ProjectHotspotId id = new ProjectHotspotId();
	/**
	 * The list is null until set and is stored by reference, so callers that change it also change
	 * the hotspot.
	 */
	protected List<ProjectHotspotCoords> coords;
	/**
	 * This is a nullable Boolean; unset reads as null.
	 */
	protected Boolean merge;

	public ProjectHotspotId getId() { return id; }
	public void setId(ProjectHotspotId id) { this.id = id; }
	public List<ProjectHotspotCoords> getCoords() { return coords; }
	public void setCoords(List<ProjectHotspotCoords> coords) { this.coords = coords; }
	public Boolean getMerge() { return merge; }
	public void setMerge(Boolean merge) { this.merge = merge; }

	@Override
	public String toString() {
		// The id is printed through the key's own toString.
		return "ProjectHotspot [id=" + getId() + ", title=" + getTitle() + ", updateType=" + getUpdateType() + ", updateDate="
				+ getUpdateDate() + "]";
	}
}
