/*
 * Holds per-project tour settings as plain integers and a flag, and builds a default set; the
 * repository selects, inserts, updates and deletes one settings row per project id.
 */
package co.melnoria.projects.domain;

/**
 * Virtual tour settings of a project: how far (in coordinate units) a spatial hotspot may lie from a
 * scan, the tolerance between a hotspot and the point cloud, and whether linked scans show spatial
 * hotspots.
 */
public class ProjectVtSettings {

	public static final int DEFAULT_HOTSPOT_DISTANCE = 50;
	public static final int DEFAULT_HOTSPOT_TOLERANCE = 50;

	private String projectId;
	private int hotspotDistance;
	/** hundredths of a coordinate unit (50 = 0.5) */
	private int hotspotTolerance;
	private boolean scanLink;

	/**
	 * The defaults are distance 50 and tolerance 50, which in the tolerance field's unit is 0.5,
	 * with scanLink off. The setters accept any int, including negative values.
	 */
	public static ProjectVtSettings defaultSettings(String projectId) {
		ProjectVtSettings settings = new ProjectVtSettings();
		settings.projectId = projectId;
		settings.hotspotDistance = DEFAULT_HOTSPOT_DISTANCE;
		settings.hotspotTolerance = DEFAULT_HOTSPOT_TOLERANCE;
		settings.scanLink = false;
		return settings;
	}

	public String getProjectId() { return projectId; }
	public void setProjectId(String projectId) { this.projectId = projectId; }
	public int getHotspotDistance() { return hotspotDistance; }
	public void setHotspotDistance(int hotspotDistance) { this.hotspotDistance = hotspotDistance; }
	public int getHotspotTolerance() { return hotspotTolerance; }
	public void setHotspotTolerance(int hotspotTolerance) { this.hotspotTolerance = hotspotTolerance; }
	public boolean isScanLink() { return scanLink; }
	public void setScanLink(boolean scanLink) { this.scanLink = scanLink; }
}
