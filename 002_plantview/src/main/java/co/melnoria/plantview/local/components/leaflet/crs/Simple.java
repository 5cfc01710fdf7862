/*
 * Uses the LonLat projection with unit coefficients, y negated and no offsets.
 */
package co.melnoria.plantview.local.components.leaflet.crs;

import co.melnoria.plantview.local.components.leaflet.Transformation;
import co.melnoria.plantview.local.components.leaflet.projection.LonLat;

public class Simple extends CoordinateReferenceSystem {

    public Simple() {
        super(new LonLat(), new Transformation(1, 0, -1, 0));
    }

    /**
     * Drops the 256 factor, so zoom 0 gives 1 and zoom 3 gives 8.
     */
    @Override
    public int scale(int zoom) {
        return (int) Math.pow(2, zoom);
    }

}
