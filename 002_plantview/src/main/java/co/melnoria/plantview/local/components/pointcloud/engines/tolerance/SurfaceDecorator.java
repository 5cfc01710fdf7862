/*
 * Computes statistics over a rectangular grid of SP cells sampled around a target, once, inside
 * the constructor. For every cell that holds a point it counts the point, adds its distance from
 * the scan, and adds it to a running coordinate sum. From these it derives the filled and empty
 * percentages, the mean scan-to-point distance and the centroid of the points. A null grid makes
 * the decorator invalid: every count stays 0 and the centroid stays null. ToleranceCandidate reads
 * these values to decide whether a surface target lies in front of a neighbour.
 */
package co.melnoria.plantview.local.components.pointcloud.engines.tolerance;

import co.melnoria.e57.spi.P;
import co.melnoria.e57.spi.SP;
import co.melnoria.plantview.local.components.leaflet.Point3;
import co.melnoria.projects.domain.Coords;

import java.util.Objects;

public class SurfaceDecorator {

    /**
     * Set only when a grid was given; no other statistic is filled in when it is false.
     */
    final boolean valid;
    final Point3 scanCoords;
    final SP[][] surface;

    int area;
    int totalPointCloud;
    double pointCloudPercentage;
    double avgDistanceBetweenScanAndPointCloud;
    int totalEmpty;
    double emptyPercentage;
    /**
     * Holds the running coordinate sum during initialize and the mean afterwards; it stays null
     * when no cell has a point.
     */
    Point3 avgPointCloud;

    public boolean isValid() {
        return valid;
    }

    public int getArea() {
        return area;
    }

    public int getTotalPointCloud() {
        return totalPointCloud;
    }

    public double getPointCloudPercentage() {
        return pointCloudPercentage;
    }

    public double getAvgDistanceBetweenScanAndPointCloud() {
        return avgDistanceBetweenScanAndPointCloud;
    }

    public Point3 getAvgPointCloud() {
        return avgPointCloud;
    }

    /**
     * Requires at least one point in the grid, since avgPointCloud is null otherwise.
     */
    public Coords getAvgPointCloudCoords() {
        return Coords.of(avgPointCloud.getX(), avgPointCloud.getY(), avgPointCloud.getZ());
    }

    public int getTotalEmpty() {
        return totalEmpty;
    }

    public double getEmptyPercentage() {
        return emptyPercentage;
    }

    public SurfaceDecorator(Coords scanCoords, SP[][] surface) {
        this.scanCoords = Point3.width(scanCoords);
        this.surface = surface;
        this.valid = Objects.nonNull(surface);
        initialize();
    }

    private void initialize() {
        if (valid) {
            // Requires at least one row and assumes every row is as long as the first; for
            // example, 20 rows of 10 cells give an area of 200.
            area = surface.length * surface[0].length;

            double totalDistance = 0.0;
            for (SP[] row : surface) {
                for (SP cell : row) {
                    if (cell.getP().isPresent()) {
                        P pc = cell.getP().get();

                        totalPointCloud++;

                        Point3 pointCloud = Point3.width(pc.getCartesianX(), pc.getCartesianY(), pc.getCartesianZ());

                        totalDistance += scanCoords.distanceTo(pointCloud);

                        // The first point seeds the sum, so no zero point is needed as a starting
                        // value.
                        if (Objects.isNull(this.avgPointCloud)) {
                            this.avgPointCloud = pointCloud;
                        } else {
                            this.avgPointCloud = this.avgPointCloud.add(pointCloud);
                        }
                    }
                }
            }

            // Example: 30 filled cells out of 200 give 15.0%, which leaves 170 empty cells and
            // 85.0% empty.
            pointCloudPercentage = (double) totalPointCloud / area * 100;
            // With no filled cells this is 0.0 / 0, which evaluates to NaN rather than throwing.
            avgDistanceBetweenScanAndPointCloud = totalDistance / totalPointCloud;

            totalEmpty = area - totalPointCloud;
            emptyPercentage = 100d - pointCloudPercentage;

            // Dividing the sum by the count turns it into the centroid; for example, points at x=1
            // and x=3 give x=2.
            if (Objects.nonNull(this.avgPointCloud)) {
                avgPointCloud = avgPointCloud.divideBy(totalPointCloud);
            }
        }
    }
}
