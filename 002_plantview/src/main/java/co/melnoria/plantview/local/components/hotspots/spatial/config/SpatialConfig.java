/*
 * Carries the inputs of one spatial run: the merged project, a target of generic type, a
 * whole-number distance and a tolerance scaled down by 100 when built. The two isDistance checks
 * compare a measured distance against these bounds, and both bounds are inclusive.
 */
package co.melnoria.plantview.local.components.hotspots.spatial.config;

import co.melnoria.plantview.local.components.ProjectMerged;

public class SpatialConfig<T> {

    protected ProjectMerged projectMerged;
    protected T target;

    protected int distance;
    protected double tolerance;

    public ProjectMerged getProjectMerged() {
        return projectMerged;
    }

    public T getTarget() {
        return target;
    }

    public int getDistance() {
        return distance;
    }

    public boolean isDistanceLE(double dist) {
        return dist <= distance;
    }

    public double getTolerance() {
        return tolerance;
    }

    public boolean isDistanceLETolerance(double dist) {
        return dist <= tolerance;
    }

    public SpatialConfig(ProjectMerged projectMerged, T target, int distance, int tolerance) {
        this.projectMerged = projectMerged;
        this.target = target;

        this.distance = distance;
        // The cast comes before the division, so an argument of 25 gives 0.25 rather than the 0
        // that integer division would give, and 150 gives 1.5.
        this.tolerance = (double) tolerance / 100.0d;
    }
}
