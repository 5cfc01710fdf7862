/*
 * A candidate pairs one scan with an element hotspot and checks that hotspot against the point
 * cloud. setPointCloud records the vertex found near the hotspot, along with its distance from the
 * hotspot's coords, and moves the candidate out of READY when no vertex is found or the distance
 * is over the tolerance. setError puts the candidate into ERROR with an exception. setAxes writes
 * yaw and pitch into the hotspot's own position.
 */
package co.melnoria.plantview.local.components.hotspots.spatial;

import co.melnoria.e57.spi.P;
import co.melnoria.plantview.local.components.hotspots.exceptions.HotspotSpatialException;
import co.melnoria.plantview.local.components.leaflet.Point3;
import co.melnoria.plantview.local.components.service.LayerLocatorService;
import co.melnoria.projects.domain.BaseProjectElementHotspot;
import co.melnoria.projects.domain.Coords;
import co.melnoria.projects.domain.ProjectElementNode;

import java.util.Optional;

/**
 * represents one truview where its situated at certain distance from the scan-clicked hotspot at offset coordinates on pointcloud
 */
public class SpatialElementHotspotCandidate<EH extends BaseProjectElementHotspot> {

	protected ProjectElementNode scan;

	protected EH spatialElementHotspot;

	/**
	 * Stays null until setPointCloud receives a vertex.
	 */
	protected Coords pointCloud;

	/*
	 * state
	 */
	public enum State {
		READY, VERTEX_NOT_FOUND, TOLERANCE_EXCEEDED, ERROR
	};

	/**
	 * -1 means no distance has been measured yet, since a real distance is never negative.
	 */
	protected double distanceBetweenHotspotCoordsAndPointCloud = -1;

	/**
	 * Every candidate starts in READY. setError and setPointCloud can move it out of that state,
	 * and nothing in this class moves it back.
	 */
	protected State state = State.READY;
	protected HotspotSpatialException error;

	public void setAxes(LayerLocatorService.SpaceAxes axes) {
		// Changes the wrapped hotspot's position object in place, so anything else holding that
		// hotspot sees the new axes.
		spatialElementHotspot.getPosition().setYaw(axes.getYaw());
		spatialElementHotspot.getPosition().setPitch(axes.getPitch());
	}

	public ProjectElementNode getScan() {
		return scan;
	}

	public String getScanName() {
		return scan.getName();
	}

	public String getScanUuid() {
		return scan.getId().getUuid();
	}

	public Coords getScanCoordinates() {
		return scan.getBucketElement().getTruview().getCoords();
	}

	public double getScanNorthOffset() {
		// A scan with no north offset is treated as having an offset of 0 degrees.
		return Optional.ofNullable(this.scan.getNorthOffsetDegree()).orElse(0d);
	}

	public EH getSpatialElementHotspot() {
		return spatialElementHotspot;
	}

	public String getHotspotId() {
		return spatialElementHotspot.getHotspotId();
	}

	public String getHotspotTitle() {
		return spatialElementHotspot.getTitle();
	}

	public State getState() {
		return state;
	}

	public boolean isStateReady() {
		return State.READY.equals(state);
	}

	public boolean notStateReady() {
		return !this.isStateReady();
	}

	public boolean isStateError() {
		return State.ERROR.equals(state);
	}

	public boolean notStateError() {
		return !this.isStateError();
	}

	public void setError(String errorMessage) {
		this.setError(new HotspotSpatialException(errorMessage));
	}

	public void setError(HotspotSpatialException error) {
		// This overwrites any earlier state, including VERTEX_NOT_FOUND and TOLERANCE_EXCEEDED.
		this.state = State.ERROR;
		this.error = error;
	}

	public HotspotSpatialException getError() {
		return error;
	}

	public Coords getPointCloud() {
		return pointCloud;
	}

	public double getDistanceBetweenHotspotCoordsAndPointCloud() {
		return distanceBetweenHotspotCoordsAndPointCloud;
	}

	/**
	 * spatial element hotspot candidate
	 * 
	 * @param scan
	 * @param spatialElementHotspot
	 */
	public SpatialElementHotspotCandidate(ProjectElementNode scan, EH spatialElementHotspot) {
		this.scan = scan;
		this.spatialElementHotspot = spatialElementHotspot;
	}

	public void setPointCloud(Optional<P> pcopt, double tolerance) {
		if (pcopt.isPresent()) {
			P pc = pcopt.get();
			// Each cartesian component of the vertex is cast to double before the distance is
			// computed.
			pointCloud = Coords.of((double) pc.getCartesianX(), (double) pc.getCartesianY(), (double) pc.getCartesianZ());
			distanceBetweenHotspotCoordsAndPointCloud = Point3.width(spatialElementHotspot.getCoords())
					.distanceTo(Point3.width(pointCloud));

			// Only a READY candidate can become TOLERANCE_EXCEEDED; an ERROR candidate keeps its
			// state but still records the vertex and distance. With a tolerance of 0.05, a
			// distance of 0.08 gives TOLERANCE_EXCEEDED, while 0.05 stays READY because the check
			// is strict.
			if (isStateReady()) {
				if (distanceBetweenHotspotCoordsAndPointCloud > tolerance) {
					state = State.TOLERANCE_EXCEEDED;
				}
			}
			
		} else {
			// This happens whatever the earlier state was, even ERROR. Any earlier pointCloud and
			// distance values are left as they were.
			state = State.VERTEX_NOT_FOUND;
		}
	}

}
