/*
 * Narrows the spatial configuration to a hotspot id as target and exposes its project and hotspot
 * ids. The static with factory only forwards to the constructor, which passes tolerance to the
 * parent for its division by 100.
 */
package co.melnoria.plantview.local.components.hotspots.spatial.config;

import co.melnoria.plantview.local.components.ProjectMerged;
import co.melnoria.projects.domain.ProjectHotspot;

public class SpatialHotspotCentricConfig
    extends SpatialConfig<ProjectHotspot.ProjectHotspotId> {

    public ProjectHotspot.ProjectHotspotId getProjectHotspotId() {
        return target;
    }

    public String getProjectId() {
        // Both id getters dereference target, so a null target is accepted at construction and
        // only fails here, with a NullPointerException.
        return this.target.getProjectId();
    }

    public String getHotspotId() {
        return this.target.getHotspotId();
    }

    public SpatialHotspotCentricConfig(ProjectMerged projectMerged, ProjectHotspot.ProjectHotspotId target, int distance, int tolerance) {
        super(projectMerged, target, distance, tolerance);
    }

    public static SpatialHotspotCentricConfig with
        (ProjectMerged projectMerged, ProjectHotspot.ProjectHotspotId target, int distance, int tolerance) {
        return new SpatialHotspotCentricConfig
            (  projectMerged
             , target
             , distance
             , tolerance
        );
    }
}
