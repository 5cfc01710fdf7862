/*
 * Holds the EXIF date, orientation and an optional GPS block. The nested Gps class pairs a
 * Location with an optional compass direction. The helper methods replace null checks at call
 * sites: a missing orientation reads as 1, and presence is tested for the GPS block and for its
 * direction.
 */
package co.melnoria.projects.domain;

import java.io.Serializable;
import java.util.Date;

/**
 * EXIF data of an image: date taken, orientation and GPS.
 */
public class Exif implements Serializable {

	private static final long serialVersionUID = 1L;

	/**
	 * Both fields are optional. The location is a Location, so its lat and lng can themselves be
	 * null.
	 */
	public static class Gps implements Serializable {

		private static final long serialVersionUID = 1L;

		private Location location;
		private Double direction;

		public Location getLocation() { return location; }
		public void setLocation(Location location) { this.location = location; }
		public Double getDirection() { return direction; }
		public void setDirection(Double direction) { this.direction = direction; }

		public boolean hasDirection() {
			return direction != null;
		}
	}

	private Date date;
	private Integer orientation;
	private Gps gps;

	public Date getDate() { return date; }
	public void setDate(Date date) { this.date = date; }
	public Integer getOrientation() { return orientation; }
	public void setOrientation(Integer orientation) { this.orientation = orientation; }
	public Gps getGps() { return gps; }
	public void setGps(Gps gps) { this.gps = gps; }

	/**
	 * The EXIF orientation, 1 (normal) when unknown.
	 */
	public int getOrientationSafe() {
		// The fallback applies only to null; a stored value outside 1–8 is returned as it is.
		return orientation != null ? orientation : 1;
	}

	public boolean hasGps() {
		// This checks only that the block exists. Its location or direction can still be null.
		return gps != null;
	}
}
