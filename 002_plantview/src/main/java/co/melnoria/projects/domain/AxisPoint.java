/*
 * Pairs a point's layer position (lat, lng) with its spatial position (x, y); all four are boxed
 * Doubles, so any of them may be null when unset.
 */
package co.melnoria.projects.domain;

import java.io.Serializable;

/**
 * A reference point of a layer axis: its position on the layer (lat, lng) and in space (x, y).
 */
public class AxisPoint implements Serializable {

	private static final long serialVersionUID = 1L;

	private Double lat;
	private Double lng;
	private Double x;
	private Double y;

	public Double getLat() { return lat; }
	public void setLat(Double lat) { this.lat = lat; }
	public Double getLng() { return lng; }
	public void setLng(Double lng) { this.lng = lng; }
	public Double getX() { return x; }
	public void setX(Double x) { this.x = x; }
	public Double getY() { return y; }
	public void setY(Double y) { this.y = y; }
}
