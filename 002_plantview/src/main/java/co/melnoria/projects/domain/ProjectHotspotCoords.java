/*
 * Holds one coordinate entry of a project hotspot, keyed by project, hotspot and coords id, with
 * the point as a Coords.
 */
package co.melnoria.projects.domain;

/**
 * One 3D position of a project hotspot (a hotspot may have several).
 */
public class ProjectHotspotCoords {

	protected String projectId;
	protected String hotspotId;
	protected String coordsId;
	/** empty when the position has no coordinates */
	protected Coords coords = Coords.empty();

	/**
	 * This leaves the ids null and keeps the empty Coords default.
	 */
	public ProjectHotspotCoords() {
	}

	public ProjectHotspotCoords(String projectId, String hotspotId, String coordsId, Coords coords) {
		this.projectId = projectId;
		this.hotspotId = hotspotId;
		this.coordsId = coordsId;
		// The given Coords is stored as it is, so passing null replaces the empty default with
		// null.
		this.coords = coords;
	}

	public String getProjectId() { return projectId; }
	public void setProjectId(String projectId) { this.projectId = projectId; }
	public String getHotspotId() { return hotspotId; }
	public void setHotspotId(String hotspotId) { this.hotspotId = hotspotId; }
	public String getCoordsId() { return coordsId; }
	public void setCoordsId(String coordsId) { this.coordsId = coordsId; }
	public Coords getCoords() { return coords; }
	public void setCoords(Coords coords) { this.coords = coords; }
}
