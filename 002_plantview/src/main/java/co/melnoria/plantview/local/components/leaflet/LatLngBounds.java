/*
 * Keeps the smallest latitude/longitude box that covers every point or box passed to extend,
 * stored as a south-west and a north-east corner. The constructor starts with both corners null
 * and extends by its two arguments, so corners given in either order end up as min and max. The
 * first extend copies the point, and later calls change the stored corners in place. The getters
 * return those stored objects, so changes made through them alter the box.
 */
package co.melnoria.plantview.local.components.leaflet;

import java.util.Arrays;
import java.util.stream.Collectors;

/*
* Represents a rectangular geographical area on a map.
*/
public class LatLngBounds {

    protected LatLng southWest;
    protected LatLng northEast;

    public LatLngBounds(LatLng southWest, LatLng northEast) {

        // Both corners are required because the extend logic dereferences them.
        if( southWest == null || northEast == null) throw new NullPointerException("southWest and northEast must be not null");

        extend(southWest);
        extend(northEast);
    }

    /**
     * Accepts a LatLng or a LatLngBounds; null and any other type leave the box unchanged, and
     * this is returned for chaining.
     */
    public LatLngBounds extend(Object obj){
        if(obj == null) return this;
        if(obj instanceof LatLng){
            LatLng objLatLng = (LatLng) obj;
            // On an empty box the point is copied into two fresh objects, so the box never shares
            // the caller's LatLng and later in-place min/max updates cannot change it.
            if( this.southWest == null && this.northEast == null ){

                this.southWest = new LatLng(objLatLng.lat, objLatLng.lng);
                this.northEast = new LatLng(objLatLng.lat, objLatLng.lng);
            }else{
                this.southWest.lat = Math.min(objLatLng.lat, this.southWest.lat);
                this.southWest.lng = Math.min(objLatLng.lng, this.southWest.lng);

                this.northEast.lat = Math.max(objLatLng.lat, this.northEast.lat);
                this.northEast.lng = Math.max(objLatLng.lng, this.northEast.lng);
            }
        }else if(obj instanceof LatLngBounds){
            LatLngBounds objLatLngBounds = (LatLngBounds) obj;
            extend(objLatLngBounds.southWest);
            extend(objLatLngBounds.northEast);

        }
        return this;
    }

    /**
     * Grows each side by the given fraction of the box's span: sw (0,0) and ne (10,20) with 0.1
     * give (-1,-2) and (11,22). A negative ratio shrinks the box, and this box is left unchanged.
     */
    public LatLngBounds pad(double bufferRatio) {
        LatLng sw = this.southWest;
        LatLng ne = this.northEast;

        double heightBuffer = Math.abs(sw.lat - ne.lat) * bufferRatio;
        double widthBuffer = Math.abs(sw.lng - ne.lng) * bufferRatio;
        return new LatLngBounds(
                new LatLng(sw.lat - heightBuffer, sw.lng - widthBuffer),
                new LatLng(ne.lat + heightBuffer, ne.lng + widthBuffer));
    }

    public LatLng getCenter() {
        return new LatLng((this.southWest.lat + this.northEast.lat) / 2, (this.southWest.lng + this.northEast.lng) / 2);
    }

    public LatLng getSouthWest() {
        return this.southWest;
    }

    public LatLng getNorthEast() {
        return this.northEast;
    }

    public LatLng getNorthWest() {
        return new LatLng(getNorth(), getWest());
    }

    public LatLng getSouthEast() {
        return new LatLng(getSouth(), getEast());
    }

    public double getWest() {
        return this.southWest.lng;
    }

    public double getSouth() {
        return this.southWest.lat;
    }

    public double getEast() {
        return this.northEast.lng;
    }

    public double getNorth() {
        return this.northEast.lat;
    }

    /**
     * A LatLng is checked as a zero-size box; edges count as inside, and any other type, including
     * null, gives false.
     */
    public boolean contains(Object obj) {
        LatLng sw = this.southWest;
        LatLng ne = this.northEast;
        LatLng sw2;
        LatLng ne2;

        if (obj instanceof LatLngBounds) {
            LatLngBounds objLatLngBounds = (LatLngBounds) obj;
            sw2 = objLatLngBounds.getSouthWest();
            ne2 = objLatLngBounds.getNorthEast();
        } else if(obj instanceof LatLng){
            sw2 = ne2 = (LatLng) obj;
        }else{
            return false;
        }

        return (sw2.lat >= sw.lat) && (ne2.lat <= ne.lat) &&
                (sw2.lng >= sw.lng) && (ne2.lng <= ne.lng);
    }

    /**
     * Boxes that only touch at an edge or corner count as intersecting, since every comparison is
     * inclusive.
     */
    public boolean intersects(LatLngBounds bounds) {
        LatLng sw = this.southWest;
        LatLng ne = this.northEast;

        LatLng sw2 = bounds.getSouthWest();
        LatLng ne2 = bounds.getNorthEast();

        boolean latIntersects = (ne2.lat >= sw.lat) && (sw2.lat <= ne.lat);
        boolean lngIntersects = (ne2.lng >= sw.lng) && (sw2.lng <= ne.lng);

        return latIntersects && lngIntersects;
    }

    public String toBBoxString(){
        return toBBoxString(3);
    }

    /**
     * Order is west, south, east, north, joined by commas, each value formatted with the given
     * number of decimals.
     */
    public String toBBoxString(int precision){
        return Arrays.asList(getWest(), getSouth(), getEast(), getNorth())
                .stream()
                .map(v -> String.format("%." + precision + "f", v))
                .collect(Collectors.joining(","));
    }

    /**
     * Corners are compared with LatLng.equals, so each coordinate may differ by up to its margin.
     */
    public boolean equals(LatLngBounds bounds){
        if(bounds == null) return false;
        return this.southWest.equals(bounds.getSouthWest()) && this.northEast.equals(bounds.getNorthEast());
    }

}
