/*
 * Maps geographic coordinates to points and back at a given zoom by chaining a Projection with a
 * Transformation. Subclasses choose both in their constructors and can read them through the
 * protected fields. The forward path projects first and then transforms at the zoom's scale; the
 * reverse path undoes these steps in the opposite order.
 */
package co.melnoria.plantview.local.components.leaflet.crs;

import co.melnoria.plantview.local.components.leaflet.LatLng;
import co.melnoria.plantview.local.components.leaflet.Point;
import co.melnoria.plantview.local.components.leaflet.Transformation;
import co.melnoria.plantview.local.components.leaflet.projection.Projection;

public abstract class CoordinateReferenceSystem {

    protected Projection projection;
    protected Transformation transformation;

    public CoordinateReferenceSystem(Projection projection,
                                     Transformation transformation) {
        this.projection = projection;
        this.transformation = transformation;
    }

    public Point latLngToPoint(LatLng latlng, int zoom) {
        Point p = this.projection.project(latlng);
        int s = this.scale(zoom);
        return this.transformation.transform(p, s);
    }

    public LatLng pointToLatLng(Point point, int zoom) {
        int s = this.scale(zoom);
        Point p = this.transformation.untransform(point, s);
        return this.projection.unproject(p);
    }

    /**
     * Returns only the projected point, with no transformation or zoom scaling applied.
     */
    public Point project(LatLng latlng) {
        return this.projection.project(latlng);
    }

    /**
     * Doubles per zoom level starting from 256: zoom 0 gives 256 and zoom 3 gives 2048. Subclasses
     * may override this, and getSize follows the override.
     */
    public int scale(int zoom) {
        return (int) (256 * Math.pow(2, zoom));
    }

    public Point getSize(int zoom) {
        int s = this.scale(zoom);
        return new Point(s, s);
    }

}
