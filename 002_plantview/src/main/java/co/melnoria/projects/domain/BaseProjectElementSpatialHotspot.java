/*
 * Extends the element hotspot with a distance from its own scan, which the comparator uses to list
 * spatial hotspots nearest first. Position starts as a new Position, not null, ready to be filled.
 */
package co.melnoria.projects.domain;

import java.util.Comparator;

/**
 * An element hotspot computed from the 3D coords of a project hotspot (not stored on the element),
 * read with its distance from the scan it is seen from.
 */
public class BaseProjectElementSpatialHotspot extends BaseProjectElementHotspot {

	/** nearest to its own scan first; hotspots without a distance last */
	public static final Comparator<BaseProjectElementSpatialHotspot> sortBaseProjectElementHotspotByDistanceFromOwnScan = Comparator
			.comparing(BaseProjectElementSpatialHotspot::getDistanceFromOwnScan, Comparator.nullsLast(Comparator.naturalOrder()));

	/**
	 * Null means no distance is known; the comparator sorts such hotspots after all others, e.g.
	 * 2.0, 5.5, null.
	 */
	protected Double distanceFromOwnScan;

	/** the position is not stored: it starts empty and is computed from the coords */
	{ position = new Position(); }

	public Double getDistanceFromOwnScan() { return distanceFromOwnScan; }
	public void setDistanceFromOwnScan(Double distanceFromOwnScan) { this.distanceFromOwnScan = distanceFromOwnScan; }
}
