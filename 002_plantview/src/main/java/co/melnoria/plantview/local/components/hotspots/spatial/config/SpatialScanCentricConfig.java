/*
 * Narrows the spatial configuration to a project element id as target and exposes its project id
 * and uuid. The static with factory only forwards to the constructor, and the parent still divides
 * tolerance by 100.
 */
package co.melnoria.plantview.local.components.hotspots.spatial.config;

import co.melnoria.plantview.local.components.ProjectMerged;
import co.melnoria.projects.domain.BaseProjectElement;

public class SpatialScanCentricConfig extends SpatialConfig<BaseProjectElement.ProjectElementId> {

    public BaseProjectElement.ProjectElementId getProjectElementId() {
        return target;
    }

    public String getProjectId() {
        // Both id getters dereference target, so a null target is accepted at construction and
        // only fails here, with a NullPointerException.
        return this.target.getProjectId();
    }

    public String getElementUuid() {
        return this.target.getUuid();
    }

    public SpatialScanCentricConfig(ProjectMerged projectMerged, BaseProjectElement.ProjectElementId target, int distance, int tolerance) {
        super(projectMerged, target, distance, tolerance);
    }

    public static SpatialScanCentricConfig with
        (ProjectMerged projectMerged, BaseProjectElement.ProjectElementId target, int distance, int tolerance) {
        return new SpatialScanCentricConfig
            (  projectMerged
             , target
             , distance
             , tolerance
        );
    }
}
