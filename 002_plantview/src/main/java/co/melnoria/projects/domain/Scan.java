/*
 * Carries per-scan values as nullable objects and offers two checks for whether markup or a linked
 * panorama is present. The markup checksum is stored as given, and nothing here recomputes it from
 * markupXml.
 */
package co.melnoria.projects.domain;

import java.io.Serializable;
import java.util.Date;

/**
 * Scan data of a scan element (TruView, RECAP, PVZ, ...): scan uuid, scan position, north direction,
 * markup, cube size and the linked panorama.
 */
public class Scan implements Serializable {

	private static final long serialVersionUID = 1L;

	private String uuid;
	private Coords coords;
	/**
	 * Boxed, so null means no value rather than zero degrees.
	 */
	private Double northDirection;
	private Date scanDate;
	private Integer cubicSize;
	private String markupXml;
	private String markupChecksum;
	private Symlink symlink;

	public String getUuid() { return uuid; }
	public void setUuid(String uuid) { this.uuid = uuid; }
	public Coords getCoords() { return coords; }
	public void setCoords(Coords coords) { this.coords = coords; }
	public Double getNorthDirection() { return northDirection; }
	public void setNorthDirection(Double northDirection) { this.northDirection = northDirection; }
	public Date getScanDate() { return scanDate; }
	public void setScanDate(Date scanDate) { this.scanDate = scanDate; }
	public Integer getCubicSize() { return cubicSize; }
	public void setCubicSize(Integer cubicSize) { this.cubicSize = cubicSize; }
	public String getMarkupXml() { return markupXml; }
	public void setMarkupXml(String markupXml) { this.markupXml = markupXml; }
	public String getMarkupChecksum() { return markupChecksum; }
	public void setMarkupChecksum(String markupChecksum) { this.markupChecksum = markupChecksum; }
	public Symlink getSymlink() { return symlink; }
	public void setSymlink(Symlink symlink) { this.symlink = symlink; }

	/**
	 * Null and empty text both count as no markup, while text made only of whitespace counts as
	 * markup.
	 */
	public boolean hasMarkup() {
		return markupXml != null && !markupXml.isEmpty();
	}

	/**
	 * Needs a Symlink with a hash; its bucketHash and dimension are not checked, so a symlink with
	 * a hash but a null bucketHash still counts.
	 */
	public boolean hasSymlink() {
		return symlink != null && symlink.getHash() != null;
	}
}
