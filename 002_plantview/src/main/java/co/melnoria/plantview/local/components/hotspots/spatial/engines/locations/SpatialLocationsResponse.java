/*
 * Collects ready spatial hotspots for the response in three linked forms: a flat list, a map from
 * scan uuid to that scan's hotspots, and a map from scan uuid to the scan node. Only add writes to
 * them, so all three stay consistent.
 */
package co.melnoria.plantview.local.components.hotspots.spatial.engines.locations;

import co.melnoria.plantview.local.components.hotspots.spatial.engines.SpatialEngineResponse;
import co.melnoria.projects.domain.BaseProjectElementHotspot;
import co.melnoria.projects.domain.ProjectElementNode;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class SpatialLocationsResponse extends SpatialEngineResponse {

	/** scan uuid -> scan */
	private Map<String, ProjectElementNode> elementMap = new HashMap<>();
	/** scan uuid -> spatial hotspots */
	private Map<String, List<BaseProjectElementHotspot>> hotspotMap = new HashMap<>();
	/**
	 * Flat list in add order; its size is the position count logged by the finalize step.
	 */
	private List<BaseProjectElementHotspot> elementHotspots = new ArrayList<>();

	public List<ProjectElementNode> getElementNodes() {
		// A new list over the map values, so changes to it leave the map alone; its order follows
		// HashMap iteration.
		return new ArrayList<>(elementMap.values());
	}
	public int getElementNodesSize() {
		return elementMap.size();
	}

	public List<BaseProjectElementHotspot> getElementHotspots() {
		return elementHotspots;
	}
	public int getElementHotspotsSize() {
		return elementHotspots.size();
	}

	public Map<String, List<BaseProjectElementHotspot>> getHotspotMap() {
		return hotspotMap;
	}

	public void add(SpatialHotspotLocation location) {
		ProjectElementNode scan = location.getScan();
		hotspotMap.computeIfAbsent(scan.getId().getUuid(), (elementUuid) -> new ArrayList<>())
		.add(location.getSpatialElementHotspot());
		// putIfAbsent keeps the first node stored per uuid, so the scan count equals the number of
		// distinct scan uuids added.
		elementMap.putIfAbsent(scan.getId().getUuid(), scan);
		elementHotspots.add(location.getSpatialElementHotspot());
	}
}
