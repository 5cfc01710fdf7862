package co.melnoria.plantview.local.components.leaflet.crs;

import co.melnoria.plantview.local.components.leaflet.Transformation;
import co.melnoria.plantview.local.components.leaflet.projection.LonLat;

/**
 * Plain lon/lat with degree-based coefficients of 1/180, an x offset of 1 and a y offset of 0.5.
 */
public class EPSG4326 extends CoordinateReferenceSystem {

    public EPSG4326() {
        super(new LonLat(), new Transformation(1.0 / 180, 1, -1.0 / 180, 0.5));
    }

}
