/*
 * Keys a 3D reference by project, viewing element and referenced element. Value equality over all
 * three fields lets it serve as a map or set key.
 */
package co.melnoria.projects.domain;

import java.util.Objects;

/**
 * Key of a 3D reference between two project elements: the element viewed from (point of view) and
 * the element referenced in its 3D view.
 */
public class ProjectElement3DId {

	private String projectId;
	private String povElementUuid;
	/**
	 * The order matters: swapping pov and ref gives a different, unequal key.
	 */
	private String refElementUuid;

	public String getProjectId() { return projectId; }
	public void setProjectId(String projectId) { this.projectId = projectId; }
	public String getPovElementUuid() { return povElementUuid; }
	public void setPovElementUuid(String povElementUuid) { this.povElementUuid = povElementUuid; }
	public String getRefElementUuid() { return refElementUuid; }
	public void setRefElementUuid(String refElementUuid) { this.refElementUuid = refElementUuid; }

	@Override
	public boolean equals(Object o) {
		if (this == o) return true;
		if (!(o instanceof ProjectElement3DId)) return false;
		ProjectElement3DId other = (ProjectElement3DId) o;
		// All three fields must match, and nulls match each other.
		return Objects.equals(projectId, other.projectId) && Objects.equals(povElementUuid, other.povElementUuid)
				&& Objects.equals(refElementUuid, other.refElementUuid);
	}

	@Override
	public int hashCode() { return Objects.hash(projectId, povElementUuid, refElementUuid); }
}
