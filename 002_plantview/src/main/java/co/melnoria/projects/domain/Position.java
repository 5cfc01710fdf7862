/*
 * Holds a direction as nullable yaw and pitch angles. It has a factory that takes latitude and
 * longitude.
 */
package co.melnoria.projects.domain;

import java.io.Serializable;

/**
 * A direction seen from a panorama: yaw (horizontal) and pitch (vertical), in degrees.
 */
public class Position implements Serializable {

	private static final long serialVersionUID = 1L;

	private Double yaw;
	private Double pitch;

	/**
	 * Lat is the vertical angle (pitch), lng the horizontal one (yaw).
	 */
	public static Position ofLatLng(Double lat, Double lng) {
		Position p = new Position();
		// The arguments cross over: lat becomes pitch and lng becomes yaw. For example,
		// ofLatLng(10.0, 90.0) gives pitch 10 and yaw 90. Null arguments pass through unchanged.
		p.pitch = lat;
		p.yaw = lng;
		return p;
	}

	public Double getYaw() { return yaw; }
	public void setYaw(Double yaw) { this.yaw = yaw; }
	public Double getPitch() { return pitch; }
	public void setPitch(Double pitch) { this.pitch = pitch; }

	@Override
	public String toString() { return "Position [yaw=" + yaw + ", pitch=" + pitch + "]"; }
}
