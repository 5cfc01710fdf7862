package co.melnoria.projects.domain;

import java.util.Comparator;

/**
 * An element hotspot computed from the 3D coords of a project hotspot (not stored on the element):
 * it carries the coords of the scan it is seen from.
 */
public class BaseProjectElementSpatialHotspot extends BaseProjectElementHotspot {

	/** nearest to its own scan first; hotspots without a distance last */
	public static final Comparator<BaseProjectElementSpatialHotspot> sortBaseProjectElementHotspotByDistanceFromOwnScan = Comparator
			.comparingDouble(BaseProjectElementSpatialHotspot::distanceFromOwnScan);

	protected Coords scanCoords;

	public Coords getScanCoords() { return scanCoords; }
	public void setScanCoords(Coords scanCoords) { this.scanCoords = scanCoords; }

	/**
	 * Straight-line distance between the hotspot coords and its scan's coords;
	 * Double.MAX_VALUE when either is missing.
	 */
	public double distanceFromOwnScan() {
		if (coords == null || scanCoords == null || coords.getX() == null || scanCoords.getX() == null) return Double.MAX_VALUE;
		double x = coords.getX() - scanCoords.getX();
		double y = coords.getY() - scanCoords.getY();
		double z = coords.getZ() - scanCoords.getZ();
		return Math.sqrt(x * x + y * y + z * z);
	}
}
