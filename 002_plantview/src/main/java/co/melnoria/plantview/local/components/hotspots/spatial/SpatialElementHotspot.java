/*
 * Wraps a ProjectElementHotspot and exposes its coords, position, hotspot id and the uuid of the
 * scan that owns it. It also gives the distance from the hotspot to its own scan's truview
 * coordinates, computed on first use and cached.
 */
package co.melnoria.plantview.local.components.hotspots.spatial;

import co.melnoria.plantview.local.components.leaflet.Point3;
import co.melnoria.projects.domain.BaseProjectElementHotspot;
import co.melnoria.projects.domain.Coords;
import co.melnoria.projects.domain.Position;
import co.melnoria.projects.domain.ProjectElementHotspot;

public class SpatialElementHotspot {
	
	private final ProjectElementHotspot delegate;
	
	/**
	 * Stays null until distanceFromOwnScan() first runs.
	 */
	private Double distanceFromOwnScan;

	public Coords getCoords() {
		return delegate.getCoords();
	}
	
	public Point3 getPoint3() {
		return Point3.width(getCoords());
	}
	
	public Position getPosition() {
		return delegate.getPosition();
	}
	
	public String getHotspotId() {
		return delegate.getHotspotId();
	}
	
	public String getScanUuid() {
		return delegate.getId().getElementUuid();
	}
	
	public String getScanName() {
		// Returns the hash of the bucket element's id, not a display name.
		return delegate.getBucketElement().getId().getHash(); 
	}
	
	public BaseProjectElementHotspot.ProjectElementHotspotId getElementHotspotId() {
		return delegate.getId();
	}
	
	public double distanceFromOwnScan() {
		// The distance is computed once and then cached, so later changes to the hotspot or
		// truview coords are not reflected in it.
		if(distanceFromOwnScan == null) {
			distanceFromOwnScan = Point3.width(delegate.getBucketElement().getTruview().getCoords())
					.distanceTo(Point3.width(delegate.getCoords()));
		}
		return distanceFromOwnScan;
	}
	
	public SpatialElementHotspot(ProjectElementHotspot delegate) {
		super();
		this.delegate = delegate;
	}
	
	public static SpatialElementHotspot with(ProjectElementHotspot delegate) {
		return new SpatialElementHotspot(delegate);
	}
	
	

	@Override
	public String toString() {
		// Null fields are left out, and the distance appears only after it has been computed.
		return "SpatialElementHotspot ["
				+ (delegate != null ? "delegate=" + delegate + ", " : "")
				+ (distanceFromOwnScan != null ? "distanceFromOwnScan=" + distanceFromOwnScan : "") + "]";
	}
}
