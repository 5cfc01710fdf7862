/*
 * Pairs one scan node with one stored spatial hotspot as a location candidate, typed to the base
 * spatial hotspot; state, axes, point cloud and error handling come from the generic candidate
 * parent.
 */
package co.melnoria.plantview.local.components.hotspots.spatial.engines.locations;

import co.melnoria.plantview.local.components.hotspots.spatial.SpatialElementHotspotCandidate;
import co.melnoria.projects.domain.BaseProjectElementSpatialHotspot;
import co.melnoria.projects.domain.ProjectElementNode;

public class SpatialHotspotLocation extends SpatialElementHotspotCandidate<BaseProjectElementSpatialHotspot> {

	public SpatialHotspotLocation(ProjectElementNode scan, BaseProjectElementSpatialHotspot spatialHotspot) {
		super(scan, spatialHotspot);
	}
}
