/*
 * Maps a LatLng to a Point and back with no scaling: longitude becomes x and latitude becomes y,
 * so unproject(project(p)) returns the same two values.
 */
package co.melnoria.plantview.local.components.leaflet.projection;

import co.melnoria.plantview.local.components.leaflet.LatLng;
import co.melnoria.plantview.local.components.leaflet.Point;

/**
 * Equirectangular projection: x is the longitude and y the latitude, both in degrees.
 */
public class LonLat implements Projection {

    @Override
    public Point project(LatLng latlng) {
        return new Point(latlng.getLng(), latlng.getLat());
    }

    @Override
    public LatLng unproject(Point point) {
        return new LatLng(point.getY(), point.getX());
    }

}
