/*
 * Two-way mapping between LatLng and Point, in which unproject inverts project;
 * CoordinateReferenceSystem delegates to it.
 */
package co.melnoria.plantview.local.components.leaflet.projection;

import co.melnoria.plantview.local.components.leaflet.LatLng;
import co.melnoria.plantview.local.components.leaflet.Point;

public interface Projection {

    Point project(LatLng latlng);
    LatLng unproject(Point point);

}
