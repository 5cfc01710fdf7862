/*
 * Groups element hotspots around one target hotspot. The target is the first member.
 * addIfWithinTolerance admits another hotspot only when its distance from the target is within the
 * config's tolerance. The exists and listExisting methods look up members by scan uuid, optionally
 * also by closeness to given coords. Every distance check is handed to the SpatialConfig given at
 * construction.
 */
package co.melnoria.plantview.local.components.hotspots.spatial;

import co.melnoria.plantview.local.components.hotspots.spatial.config.SpatialConfig;
import co.melnoria.plantview.local.components.leaflet.Point3;
import co.melnoria.projects.domain.Coords;
import co.melnoria.projects.domain.Position;

import java.util.ArrayList;
import java.util.List;
import java.util.stream.Collectors;

public class SpatialElementHotspotSet {

	private final SpatialConfig<?> config;

	private SpatialElementHotspot target;

	/**
	 * Always holds the target at index 0; hotspots are added without any duplicate check.
	 */
	private List<SpatialElementHotspot> spatialHotspots = new ArrayList<>();

	public String getHotspotId() {
		return target.getHotspotId();
	}

	public Coords getCoords() {
		return target.getCoords();
	}

	public Position getPosition() {
		return target.getPosition();
	}

	public Point3 getPoint3() {
		return Point3.width(getCoords());
	}

	public List<SpatialElementHotspot> spatialHotspots() {
		return spatialHotspots;
	}

	public int size() {
		return spatialHotspots.size();
	}

	public boolean exists(String scanUuid) {
		return spatialHotspots.stream().filter(h -> h.getScanUuid().equals(scanUuid)).findFirst().isPresent();
	}

	/**
	 * find existing truviews by coords within tolerance if any discovered don't add
	 * ordinary hotspot to this set
	 * 
	 * @param scanUuid
	 * @param coords
	 * @return
	 */
	public boolean exists(String scanUuid, Coords coords) {
		// The distance here is measured to the coords passed in, not to the target.
		return spatialHotspots.stream().filter(h -> h.getScanUuid().equals(scanUuid))
				.filter(h -> config.isDistanceLETolerance(Point3.width(h.getCoords()).distanceTo(Point3.width(coords))))
				.findFirst().isPresent();
	}

	/**
	 * because several ordinary hotspots in same coordinates could be situated in
	 * same truviews, and several could be selected all this could be created by
	 * imported csv
	 * 
	 * @param scanUuid
	 * @return
	 */
	public List<SpatialElementHotspot> listExisting(String scanUuid) {
		// Returns every member for the scan, not just the first, because one scan can hold several
		// hotspots at the same place.
		return spatialHotspots.stream().filter(h -> h.getScanUuid().equals(scanUuid)).collect(Collectors.toList());
	}

	public boolean isDistanceLE(double distance) {
		return config.isDistanceLE(distance);
	}

	public boolean notDistanceLE(double distance) {
		return !isDistanceLE(distance);
	}

	public boolean isDistanceLETolerance(double distance) {
		return config.isDistanceLETolerance(distance);
	}

	public boolean notDistanceLETolerance(double distance) {
		return !isDistanceLETolerance(distance);
	}

	public SpatialElementHotspotSet(SpatialConfig<?> config, SpatialElementHotspot target) {
		super();
		spatialHotspots.add(target);
		this.target = target;
		this.config = config;
	}

	/**
	 * Nothing stops the same hotspot, or the target itself, from being added and listed twice.
	 */
	public boolean addIfWithinTolerance(SpatialElementHotspot hotspot) {
		boolean withinTolerance = this.withinTolerance(hotspot);
		if(withinTolerance) {
			spatialHotspots.add(hotspot);
		}
		return withinTolerance;
	}

	private boolean withinTolerance(SpatialElementHotspot hotspot) {
		// The distance is always measured from the target, never from other members. With a
		// tolerance of 0.1, two hotspots 0.09 away on opposite sides of the target both join, even
		// though they are 0.18 apart.
		double distance = target.getPoint3().distanceTo(hotspot.getPoint3());
		return config.isDistanceLETolerance(distance);
	}

	@Override
	public String toString() {
		// Null fields are left out of the text.
		return "SpatialElementHotspotSet [" + (config != null ? "config=" + config + ", " : "")
				+ (target != null ? "target=" + target + ", " : "")
				+ (spatialHotspots != null ? "hotspots=" + spatialHotspots : "") + "]";
	}

}
