/*
 * Holds a date and an altitude that the user sets on a bucket element. It also records which of
 * the two a bulk update should write.
 */
package co.melnoria.projects.domain;

import java.io.Serializable;
import java.util.Date;

/**
 * Date and altitude set by the user on a bucket element; they override the element's own values.
 */
public class Custom implements Serializable {

	private static final long serialVersionUID = 1L;

	/**
	 * Which values a bulk update writes: the date, the altitude or both.
	 */
	public enum UpdateType {
		/**
		 * BOTH means that date and altitude are written together.
		 */
		DATE, ALTITUDE, BOTH
	}

	private Date date;
	private Double altitude;
	/**
	 * This class only stores the choice; it never compares updateType with which of date and
	 * altitude is non-null.
	 */
	private UpdateType updateType;

	public Date getDate() { return date; }
	public void setDate(Date date) { this.date = date; }
	public Double getAltitude() { return altitude; }
	public void setAltitude(Double altitude) { this.altitude = altitude; }
	public UpdateType getUpdateType() { return updateType; }
	public void setUpdateType(UpdateType updateType) { this.updateType = updateType; }
}
