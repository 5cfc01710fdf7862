/*
 * Holds one project hotspot, by project and hotspot id, together with the share owner it is hidden
 * from.
 */
package co.melnoria.projects.domain;

/**
 * A project hotspot hidden from one company (shareOwnerId = id of the company the project is shared to).
 */
public class ProjectHotspotExclusion {

	private String projectId;
	private String hotspotId;
	private String shareOwnerId;

	public ProjectHotspotExclusion() {
	}

	/**
	 * The third argument, named exclusionId, is stored as shareOwnerId, so it must be the company
	 * id.
	 */
	public ProjectHotspotExclusion(String projectId, String hotspotId, String exclusionId) {
		this.projectId = projectId;
		this.hotspotId = hotspotId;
		this.shareOwnerId = exclusionId;
	}

	public String getProjectId() { return projectId; }
	public void setProjectId(String projectId) { this.projectId = projectId; }
	public String getHotspotId() { return hotspotId; }
	public void setHotspotId(String hotspotId) { this.hotspotId = hotspotId; }
	public String getShareOwnerId() { return shareOwnerId; }
	public void setShareOwnerId(String shareOwnerId) { this.shareOwnerId = shareOwnerId; }
}
