/*
 * Holds a geographic position in degrees, with an optional altitude. It offers tolerance-based
 * comparison, great-circle distance, longitude wrapping and fixed-precision text. Each method
 * returns a new object or a value rather than changing this one, although LatLngBounds in the same
 * package writes the protected fields in place.
 */
package co.melnoria.plantview.local.components.leaflet;

import java.util.Optional;

public class LatLng {

    public static final double DEG_TO_RAD = Math.PI / 180;
    public static final double RAD_TO_DEG = 180 / Math.PI;
    /**
     * Largest per-axis difference, in degrees, that equals still treats as the same position.
     */
    public static final double MAX_MARGIN = 1.0E-9;
    public static final int DEF_PREC = 3;

    protected double lat;
    protected double lng;
    protected double alt;

    public double getLat() {
        return lat;
    }

    public double getLng() {
        return lng;
    }

    public LatLng(double lat, double lng) {
        this(lat, lng, 0.0);
    }

    public LatLng(double lat, double lng, double alt) {

        this.lat = lat;
        this.lng = lng;
        this.alt = alt;
    }

    /**
     * Compares only lat and lng, ignoring alt; a null argument yields false.
     */
    public boolean equals(LatLng obj) {

        if (obj == null) {
            return false;
        }

        final double margin = Math.max(
                Math.abs(this.lat - obj.lat),
                Math.abs(this.lng - obj.lng));

        return margin <= LatLng.MAX_MARGIN;
    }

    /**
     * Haversine formula on a sphere of radius R, so the result is in R's units and alt plays no
     * part.
     */
    public double distanceTo(LatLng other) {
        double R = 6378137;
        double d2r = LatLng.DEG_TO_RAD;
        double dLat = (other.lat - this.lat) * d2r;
        double dLon = (other.lng - this.lng) * d2r;
        double lat1 = this.lat * d2r;
        double lat2 = other.lat * d2r;
        double sin1 = Math.sin(dLat / 2);
        double sin2 = Math.sin(dLon / 2);

        double a = sin1 * sin1 + sin2 * sin2 * Math.cos(lat1) * Math.cos(lat2);

        double c = 2 * Math.atan2(Math.sqrt(a), Math.sqrt(1 - a));

        return R * c;
    }

    /**
     * Null bounds default to -180 and 180. Java's % keeps the dividend's sign, so the added offset
     * picks the range. With the defaults, 190 gives 370%360-180 = -170, -190 gives -10+180 = 170,
     * and 180 stays 180. The copy drops alt.
     */
    public LatLng wrap(Integer a, Integer b) {
        double lng = this.lng;
        a = Optional.ofNullable(a).orElse(-180);
        b = Optional.ofNullable(b).orElse(180);

        double w = b - a;

        lng = (lng + b) % w + (lng < a || lng == b ? b : a);

        return new LatLng(this.lat, lng);
    }

    @Override
    public String toString() {
        return toString(DEF_PREC);
    }

    public String toString(int precision) {
        return String.format("LatLng(%1$." + precision + "f, %2$." + precision + "f)",
                this.lat, this.lng);
    }

}
