/*
 * Holds one neighbour position under test and records the outcome of checking it against the point
 * cloud seen from a scan. A candidate starts READY with type UNKNOWN and every distance at -1. The
 * point-cloud and surface setters act only while it is still READY, so the first setter to run
 * fixes its type, and only such a call can mark it TOLERANCE_EXCEEDED or VERTEX_NOT_FOUND. The
 * elevation and error setters overwrite the state at any time. FinalizeTolerancePostProcessor
 * keeps READY and VERTEX_NOT_FOUND candidates by index, and ToleranceReportProcessor logs every
 * field.
 */
package co.melnoria.plantview.local.components.pointcloud.engines.tolerance;

import co.melnoria.e57.spi.P;
import co.melnoria.plantview.local.components.leaflet.Point3;
import co.melnoria.plantview.local.components.service.LayerLocatorService;
import co.melnoria.projects.domain.Coords;
import co.melnoria.projects.domain.ProjectElement;

import java.util.Objects;

public class ToleranceCandidate {

    /**
     * Declaration order matters: the report sorts candidates that share a name by ordinal, so
     * READY comes first and ERROR last.
     */
    public enum State {
        READY,
        VERTEX_NOT_FOUND,
        TOLERANCE_EXCEEDED,
        ELEVATION_EXCEEDED,
        ERROR
    }

    public enum Type {
        POINT_CLOUD,
        SURFACE,
        ELEVATION,
        UNKNOWN
    }

    /**
     * The index is what FinalizeTolerancePostProcessor adds to the response's valid list.
     */
    protected final int index;
    protected final ProjectElement neighbour;
    protected final Coords coords;
    protected final LayerLocatorService.SpaceAxes spaceAxes;
    protected State state;
    protected Type type;
    protected ToleranceException error;

    protected SurfaceDecorator surfaceDecorator;
    /**
     * The four distances hold -1 until a setter computes them, and the report prints -1.000 for
     * any that were never reached.
     */
    protected double distanceBetweenScanAndNeighbour;
    protected Coords pointCloud;
    protected double distanceBetweenNeighbourAndPointCloud;
    protected double distanceBetweenScanAndPointCloud;
    protected double distanceBetweenNeighbourAndAvgPointCloud;

    public int getIndex() {
        return index;
    }

    public ProjectElement getNeighbour() {
        return neighbour;
    }

    public String getUuid() {
        return neighbour.getId().getUuid();
    }

    public String getName() {
        return neighbour.getName();
    }

    public Coords getCoords() {
        return coords;
    }

    public LayerLocatorService.SpaceAxes getSpaceAxes() {
        return spaceAxes;
    }

    public State getState() {
        return state;
    }

    public void setState(State state) {
        // A null state is rejected with a NullPointerException.
        this.state = Objects.requireNonNull(state);
    }

    public boolean isStateReady() {
        return State.READY.equals(this.state);
    }

    public boolean notStateReady() {
        return !isStateReady();
    }

    public boolean isVertexNotFound() {
        return State.VERTEX_NOT_FOUND.equals(this.state);
    }

    public boolean isToleranceExceeded() {
        return State.TOLERANCE_EXCEEDED.equals(this.state);
    }

    public boolean isElevationRangeExceeded() {
        return State.ELEVATION_EXCEEDED.equals(this.state);
    }

    public boolean isStateError() {
        return State.ERROR.equals(this.state);
    }

    public boolean notStateError() {
        return !isStateError();
    }

    public void setError(String errorMessage) {
        setError(new ToleranceException(errorMessage));
    }

    /**
     * Overwrites any earlier state, including READY or TOLERANCE_EXCEEDED.
     */
    public void setError(ToleranceException error) {
        this.state = State.ERROR;
        this.error = error;
    }

    public Type getType() {
        return type;
    }

    public boolean isTypePointCloud() {
        return Type.POINT_CLOUD.equals(type);
    }

    public boolean isTypeSurface() {
        return Type.SURFACE.equals(type);
    }

    public boolean isTypeUnknown() {
        return Type.UNKNOWN.equals(type);
    }

    public ToleranceException getError() {
        return error;
    }

    public SurfaceDecorator getSurface() {
        return surfaceDecorator;
    }

    public Coords getPointCloud() {
        return pointCloud;
    }

    public double getDistanceBetweenScanAndNeighbour() {
        return distanceBetweenScanAndNeighbour;
    }

    public double getDistanceBetweenScanAndPointCloud() {
        return distanceBetweenScanAndPointCloud;
    }

    public double getDistanceBetweenNeighbourAndPointCloud() {
        return distanceBetweenNeighbourAndPointCloud;
    }

    public double getDistanceBetweenNeighbourAndAvgPointCloud() {
        return distanceBetweenNeighbourAndAvgPointCloud;
    }

    public ToleranceCandidate(int index, ProjectElement neighbour, Coords coords, LayerLocatorService.SpaceAxes spaceAxes) {
        this.state = State.READY; // state start ready
        this.type = Type.UNKNOWN; // type start unknown
        this.distanceBetweenScanAndNeighbour = -1;
        this.distanceBetweenNeighbourAndPointCloud = -1;
        this.distanceBetweenScanAndPointCloud = -1;
        this.distanceBetweenNeighbourAndAvgPointCloud = -1;
        this.index = index;
        this.neighbour = neighbour;
        this.coords = coords;
        this.spaceAxes = spaceAxes;
    }

    /**
     * Runs regardless of the current state and also fixes the type, so a later point-cloud or
     * surface setter does nothing.
     */
    public void setOutOfElevationRange() {
        this.type = Type.ELEVATION;
        this.state = State.ELEVATION_EXCEEDED;
    }

    /**
     * If the point hit is nearer to the scan than the neighbour, the gap between neighbour and
     * point is tested against the tolerance. Example: scan-to-neighbour 10 m, scan-to-point 7 m
     * and neighbour-to-point 3 m against a tolerance of 0.5 m gives TOLERANCE_EXCEEDED. If the
     * point lies at or beyond the neighbour, the candidate stays READY and the neighbour-to-point
     * distance stays -1.
     */
    public void setPointCloud(Coords scanCoords, P pc, double tolerance) {
        if (isStateReady()) {
            this.type = Type.POINT_CLOUD;
            this.pointCloud = Coords.of(pc.getCartesianX(), pc.getCartesianY(), pc.getCartesianZ());
            this.distanceBetweenScanAndNeighbour = Point3.width(scanCoords).distanceTo(Point3.width(coords));
            this.distanceBetweenScanAndPointCloud = Point3.width(scanCoords).distanceTo(Point3.width(pointCloud));
            if (this.distanceBetweenScanAndNeighbour > this.distanceBetweenScanAndPointCloud) {
                this.distanceBetweenNeighbourAndPointCloud = Point3.width(coords).distanceTo(Point3.width(pointCloud));
                if (this.distanceBetweenNeighbourAndPointCloud > tolerance) {
                    this.state = State.TOLERANCE_EXCEEDED;
                }
            }
        }
    }

    /**
     * The type becomes SURFACE and the decorator is kept even when the grid is invalid or too
     * sparse, so the report can still print its area.
     */
    public void setPointCloudSurface(Coords scanCoords, SurfaceDecorator surfaceDecorator, double tolerance, int surfacePointCloudPercentage) {
        if (isStateReady()) {
            this.type = Type.SURFACE;

            this.surfaceDecorator = surfaceDecorator;

            if (surfaceDecorator.isValid()) {

                // A surface below the fill threshold leaves the candidate READY with its distances
                // at -1; for example, 8% filled against a threshold of 10 is skipped.
                if (surfaceDecorator.getPointCloudPercentage() >= surfacePointCloudPercentage && surfaceDecorator.getAvgPointCloud() != null) {
                    this.pointCloud = surfaceDecorator.getAvgPointCloudCoords();
                    this.distanceBetweenScanAndNeighbour = Point3.width(scanCoords).distanceTo(Point3.width(coords));
                    // The scan distance used here is the mean distance of the individual points,
                    // not the distance from the scan to the centroid.
                    this.distanceBetweenScanAndPointCloud = surfaceDecorator.getAvgDistanceBetweenScanAndPointCloud();
                    // The comparison is strict, so a mean distance equal to the neighbour distance
                    // never triggers the tolerance test.
                    if (this.distanceBetweenScanAndPointCloud < this.distanceBetweenScanAndNeighbour) {
                        this.distanceBetweenNeighbourAndAvgPointCloud = Point3.width(coords).distanceTo(surfaceDecorator.getAvgPointCloud());
                        if (this.distanceBetweenNeighbourAndAvgPointCloud > tolerance) {
                            this.state = State.TOLERANCE_EXCEEDED;
                        }
                    }
                }
            } else {
                // An invalid grid is the only path to VERTEX_NOT_FOUND, which the finalizer still
                // accepts as valid.
                this.state = State.VERTEX_NOT_FOUND;
            }
        }
    }
}
