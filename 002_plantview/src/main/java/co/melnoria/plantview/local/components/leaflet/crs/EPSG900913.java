/*
 * Inherits everything from EPSG3857, including the radius-scaled project, and changes only the
 * reported code.
 */
package co.melnoria.plantview.local.components.leaflet.crs;

public class EPSG900913 extends EPSG3857 {

    @Override
    public String code() {
        return "EPSG:900913";
    }

}
