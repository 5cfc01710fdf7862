package co.melnoria.plantview.local.components.leaflet.crs;

import co.melnoria.plantview.local.components.leaflet.Transformation;
import co.melnoria.plantview.local.components.leaflet.projection.LonLat;

/**
 * Plain lon/lat with degree-based coefficients of 1/180 and 0.5 offsets.
 */
public class EPSG4326 extends CoordinateReferenceSystem {

    public EPSG4326() {
        super(new LonLat(), new Transformation(1.0 / 180, 0.5, -1.0 / 180, 0.5));
    }

}
