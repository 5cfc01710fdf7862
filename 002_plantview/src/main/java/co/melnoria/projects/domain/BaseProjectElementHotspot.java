/*
 * Adds to the shared hotspot fields the placement of a project hotspot on one element: a
 * three-part id of project, element uuid and placement id, the hotspotId of the project hotspot
 * being placed, a viewing position and spatial coords. Ids compare by all three parts, but the
 * hotspot class overrides no equals, so two hotspot objects are equal only when they are the same
 * instance.
 */
package co.melnoria.projects.domain;

import java.io.Serializable;
import java.util.Objects;

/**
 * A project hotspot placed on a project element (a panorama or scan): where it is seen from there
 * (position) and where it lies in space (coords).
 */
public class BaseProjectElementHotspot extends BaseProjectHotspot {

	/**
	 * Equal only when project id, element uuid and placement id all match, with a null part equal
	 * only to null; hashCode uses the same three fields.
	 */
	public static class ProjectElementHotspotId implements Serializable {

		private static final long serialVersionUID = 1L;

		private String projectId;
		private String elementUuid;
		private String elementHotspotId;

		public static ProjectElementHotspotId with(String projectId, String elementUuid, String elementHotspotId) {
			ProjectElementHotspotId id = new ProjectElementHotspotId();
			id.projectId = projectId;
			id.elementUuid = elementUuid;
			id.elementHotspotId = elementHotspotId;
			return id;
		}

		public String getProjectId() { return projectId; }
		public void setProjectId(String projectId) { this.projectId = projectId; }
		public String getElementUuid() { return elementUuid; }
		public void setElementUuid(String elementUuid) { this.elementUuid = elementUuid; }
		public String getElementHotspotId() { return elementHotspotId; }
		public void setElementHotspotId(String elementHotspotId) { this.elementHotspotId = elementHotspotId; }

		@Override
		public boolean equals(Object o) {
			if (this == o) return true;
			if (!(o instanceof ProjectElementHotspotId)) return false;
			ProjectElementHotspotId other = (ProjectElementHotspotId) o;
			return Objects.equals(projectId, other.projectId) && Objects.equals(elementUuid, other.elementUuid)
					&& Objects.equals(elementHotspotId, other.elementHotspotId);
		}

		@Override
		public int hashCode() { return Objects.hash(projectId, elementUuid, elementHotspotId); }

		@Override
		public String toString() {
			return "ProjectElementHotspotId [projectId=" + projectId + ", elementUuid=" + elementUuid + ", elementHotspotId="
					+ elementHotspotId + "]";
		}
	}

	/**
	 * Starts as an empty id, not null, so getId() is always usable before setId.
	 */
	protected ProjectElementHotspotId id = new ProjectElementHotspotId();
	protected String hotspotId;
	/**
	 * Starts null, unlike coords, so callers must check it before reading.
	 */
	protected Position position;
	/** empty when the hotspot has no coordinates */
	protected Coords coords = Coords.empty();

	public ProjectElementHotspotId getId() { return id; }
	public void setId(ProjectElementHotspotId id) { this.id = id; }
	public String getHotspotId() { return hotspotId; }
	public void setHotspotId(String hotspotId) { this.hotspotId = hotspotId; }
	public Position getPosition() { return position; }
	public void setPosition(Position position) { this.position = position; }
	public Coords getCoords() { return coords; }
	public void setCoords(Coords coords) { this.coords = coords; }

	@Override
	public String toString() {
		// title is inherited from BaseProjectHotspot; position, coords and dates are left out of
		// the text.
		return getClass().getSimpleName() + " [id=" + id + ", hotspotId=" + hotspotId + ", title=" + title + "]";
	}
}
