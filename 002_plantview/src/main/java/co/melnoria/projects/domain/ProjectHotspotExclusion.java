package co.melnoria.projects.domain;

/**
 * A project hotspot hidden from one company (exclusionId = company id).
 */
public class ProjectHotspotExclusion {

	private String projectId;
	private String hotspotId;
	private String exclusionId;

	public ProjectHotspotExclusion() {
	}

	public ProjectHotspotExclusion(String projectId, String hotspotId, String exclusionId) {
		this.projectId = projectId;
		this.hotspotId = hotspotId;
		this.exclusionId = exclusionId;
	}

	public String getProjectId() { return projectId; }
	public void setProjectId(String projectId) { this.projectId = projectId; }
	public String getHotspotId() { return hotspotId; }
	public void setHotspotId(String hotspotId) { this.hotspotId = hotspotId; }
	public String getExclusionId() { return exclusionId; }
	public void setExclusionId(String exclusionId) { this.exclusionId = exclusionId; }
}
