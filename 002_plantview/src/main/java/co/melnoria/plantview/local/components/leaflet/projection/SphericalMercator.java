/*
 * Projects onto a unit sphere with no radius applied: x is longitude in radians and y is the
 * Mercator stretch of the clamped latitude. unproject inverts both.
 */
package co.melnoria.plantview.local.components.leaflet.projection;

import co.melnoria.plantview.local.components.leaflet.LatLng;
import co.melnoria.plantview.local.components.leaflet.Point;

public class SphericalMercator implements Projection {

    public static final double MAX_LATITUDE = 85.0511287798D;

    @Override
    public Point project(LatLng latlng) {
        final double degToRad = 0.017453292519943295;
        double d = degToRad;
        double max = MAX_LATITUDE;

        // Clamping keeps tan finite; latitude 0 gives y = ln(tan(π/4)) = 0.
        double lat = Math.max(Math.min(max, latlng.getLat()), -max);
        double x = latlng.getLng() * d;
        double y = lat * d;

        y = Math.log(Math.tan(Math.PI / 4 + y / 2));

        return new Point(x, y);
    }

    @Override
    public LatLng unproject(Point point) {
        final double radToDeg = 180.0D / 3.141592653589793D;
        double d = radToDeg;

        double lng = point.getX() * d;
        // Inverts the y formula: y = 0 gives 2·atan(1) − π/2 = 0, which is latitude 0.
        double lat = (2 * Math.atan(Math.exp(point.getY())) - (Math.PI / 2)) * d;

        return new LatLng(lat, lng);
    }

}
