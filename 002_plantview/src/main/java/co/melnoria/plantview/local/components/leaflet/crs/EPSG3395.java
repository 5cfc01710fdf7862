/*
 * Pairs the ellipsoidal Mercator projection with a transformation built from BASE, its negation
 * for y and 0.5 offsets on both axes, and reports the code EPSG:3395.
 */
package co.melnoria.plantview.local.components.leaflet.crs;

import co.melnoria.plantview.local.components.leaflet.Transformation;
import co.melnoria.plantview.local.components.leaflet.projection.Mercator;

public class EPSG3395 extends CoordinateReferenceSystem {

    private final static double BASE = 2.495320233665337e-08;

    public String code() {
        return "EPSG:3395";
    }

    public EPSG3395() {
        super(new Mercator(), new Transformation(BASE, 0.5, -BASE, 0.5));
    }

}
