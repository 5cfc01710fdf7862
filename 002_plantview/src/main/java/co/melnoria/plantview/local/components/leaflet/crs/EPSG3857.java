/*
 * Pairs the spherical Mercator projection with a transformation using 1/(2π) coefficients, y
 * negated and 0.5 offsets, and reports EPSG:3857.
 */
package co.melnoria.plantview.local.components.leaflet.crs;

import co.melnoria.plantview.local.components.leaflet.LatLng;
import co.melnoria.plantview.local.components.leaflet.Point;
import co.melnoria.plantview.local.components.leaflet.Transformation;
import co.melnoria.plantview.local.components.leaflet.projection.SphericalMercator;

public class EPSG3857 extends CoordinateReferenceSystem {

    public String code() {
        return "EPSG:3857";
    }

    public EPSG3857() {
        super(
                new SphericalMercator(),
                new Transformation(1 / (2 * Math.PI), 0.5, -1 / (2 * Math.PI), 0.5)
        );
    }

    /**
     * Scales the unit-sphere result by the radius 6378137. latLngToPoint and pointToLatLng call
     * the projection directly, so they never see this scaling.
     */
    @Override
    public Point project(LatLng latlng) {
        Point projectedPoint = this.projection.project(latlng);
        double earthRadius = 6378137;
        return projectedPoint.multiplyBy(earthRadius);
    }

}
