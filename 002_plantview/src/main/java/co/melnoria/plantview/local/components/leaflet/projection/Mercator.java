/*
 * Projects on an ellipsoid defined by R_MAJOR and R_MINOR, giving x and y in R_MAJOR units.
 * unproject inverts project, recovering latitude by iteration.
 */
package co.melnoria.plantview.local.components.leaflet.projection;

import co.melnoria.plantview.local.components.leaflet.LatLng;
import co.melnoria.plantview.local.components.leaflet.Point;

public class Mercator  implements Projection {

    public static final double R_MINOR = 6356752.314245179D;
    public static final double R_MAJOR = 6378137D;
    public static final double MAX_LATITUDE = 85.0840591556D;

    @Override
    public Point project(LatLng latlng) {
        final double degToRad = 0.017453292519943295;
        double d = degToRad;
        double max = MAX_LATITUDE;

        // Latitude is clamped to ±MAX_LATITUDE, so every input beyond that maps to the same y.
        // unproject does no clamping.
        double lat = Math.max(Math.min(max, latlng.getLat()), -max);
        double r = R_MAJOR;
        double r2 = R_MINOR;

        double x = latlng.getLng() * d * r;
        double y = lat * d;

        double tmp = r2 / r;
        // Eccentricity is derived from the two radii. unproject repeats the same formula, and the
        // two must stay in step.
        double eccent = Math.sqrt(1.0D - tmp * tmp);
        double con = eccent * Math.sin(y);
        con = Math.pow((1.0D - con) / (1.0D + con), eccent * 0.5D);
        double ts = Math.tan(0.5D * (Math.PI * 0.5D - y)) / con;
        y = -r * Math.log(ts);

        return new Point(x, y);
    }

    @Override
    public LatLng unproject(Point point) {
        final double radToDeg = 180.0D / 3.141592653589793D;
        double d = radToDeg;
        double r = R_MAJOR;
        double r2 = R_MINOR;

        double lng = point.getX() * d / r;
        double tmp = r2 / r;
        double eccent = Math.sqrt(1.0D - tmp * tmp);
        double ts = Math.exp(-point.getY() / r);
        // Starts from the spherical estimate and refines it in the loop below.
        double phi = Math.PI / 2 - 2 * Math.atan(ts);
        double numIter = 15;
        double tol = 1.0E-7D;
        double i = numIter;
        double dphi = 0.1D;

        // dphi starts at 0.1 only so the loop is entered. Because i starts at 15 and is
        // pre-decremented, at most 14 corrections run, and the loop stops earlier once a step is
        // within 1e-7 radians.
        while ((Math.abs(dphi) > tol) && (--i > 0)) {
            double con = eccent * Math.sin(phi);
            dphi = Math.PI / 2 - 2 * Math.atan(ts * Math.pow((1.0D - con) / (1.0D + con), 0.5D * eccent)) - phi;
            phi += dphi;
        }

        return new LatLng(phi * d, lng);
    }

}
