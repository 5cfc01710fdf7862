/*
 * Holds a latitude, a longitude and an optional altitude. It can test whether lat and lng form a
 * usable point.
 */
package co.melnoria.projects.domain;

import java.io.Serializable;

/**
 * A place on a map or on a layer plane: latitude, longitude and optional altitude.
 */
public class Location implements Serializable {

	private static final long serialVersionUID = 1L;

	private Double lat;
	private Double lng;
	private Double alt;

	public Double getLat() { return lat; }
	public void setLat(Double lat) { this.lat = lat; }
	public Double getLng() { return lng; }
	public void setLng(Double lng) { this.lng = lng; }
	public Double getAlt() { return alt; }
	public void setAlt(Double alt) { this.alt = alt; }

	/**
	 * True when the location places the element on its plane: both lat and lng are set and finite.
	 */
	public boolean isValidPlane() {
		// Checking for null first avoids a NullPointerException when unboxing. NaN or an infinite
		// value fails the test, and alt is never checked, so lat 10, lng 20 with a null alt
		// passes.
		return lat != null && lng != null && Double.isFinite(lat) && Double.isFinite(lng);
	}

	@Override
	public String toString() { return "Location [lat=" + lat + ", lng=" + lng + ", alt=" + alt + "]"; }
}
