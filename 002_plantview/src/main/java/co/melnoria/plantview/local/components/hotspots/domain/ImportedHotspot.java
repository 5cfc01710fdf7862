/*
 * Mutable bean filled field by field by the CSV reader, with the coordinates boxed so that an
 * absent value stays null. getCoords is the one derived view; it builds a Coords from x, y and z.
 */
package co.melnoria.plantview.local.components.hotspots.domain;

import co.melnoria.projects.domain.Coords;

import com.fasterxml.jackson.annotation.JsonIgnore;

/**
 * One hotspot row read from an import CSV. It goes to the client in the preview and comes back in
 * the import/place forms.
 */
public class ImportedHotspot {

	protected String hotspotId;
	protected String title;
	protected String notes;
	protected Double x;
	protected Double y;
	protected Double z;
	/**
	 * Set when the title matches a stored hotspot, so the row updates it.
	 */
	protected boolean existing;

	public String getHotspotId() {
		return hotspotId;
	}

	public void setHotspotId(String hotspotId) {
		this.hotspotId = hotspotId;
	}

	public String getTitle() {
		return title;
	}

	public void setTitle(String title) {
		this.title = title;
	}

	public String getNotes() {
		return notes;
	}

	public void setNotes(String notes) {
		this.notes = notes;
	}

	public Double getX() {
		return x;
	}

	public void setX(Double x) {
		this.x = x;
	}

	public Double getY() {
		return y;
	}

	public void setY(Double y) {
		this.y = y;
	}

	public Double getZ() {
		return z;
	}

	public void setZ(Double z) {
		this.z = z;
	}

	public boolean isExisting() {
		return existing;
	}

	public void setExisting(boolean existing) {
		this.existing = existing;
	}

	@JsonIgnore
	public Coords getCoords() {
		// z goes in through setZ after a 0 placeholder in Coords.of, so z, which may be null,
		// never passes through the factory. JsonIgnore keeps this view out of the JSON that goes
		// to the client and comes back.
		Coords coords = Coords.of(x, y, 0d);
		coords.setZ(z);
		return coords;
	}
}
