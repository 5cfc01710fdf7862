/*
 * Candidate that pairs one scan node with one spatial hotspot. State, axes, point-cloud match and
 * error handling all come from the generic parent, typed here to ProjectElementSpatialHotspot.
 */
package co.melnoria.plantview.local.components.hotspots.spatial.engines.positions;

import co.melnoria.plantview.local.components.hotspots.spatial.SpatialElementHotspotCandidate;
import co.melnoria.projects.domain.ProjectElementNode;
import co.melnoria.projects.domain.ProjectElementSpatialHotspot;

public class SpatialHotspotPosition extends SpatialElementHotspotCandidate<ProjectElementSpatialHotspot> {

    public SpatialHotspotPosition(ProjectElementNode scan, ProjectElementSpatialHotspot spatialHotspot) {
        super(scan, spatialHotspot);
    }
}
