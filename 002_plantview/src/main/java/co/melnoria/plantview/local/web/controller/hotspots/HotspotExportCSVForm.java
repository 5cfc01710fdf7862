/*
 * Holds the options a user picks for exporting hotspots as CSV and turns them into a
 * HotspotExportCSVConfig for one project. Each option has a getter and setter for form binding,
 * and getExportConfig hands every field, in a fixed order, to HotspotExportCSVConfig.with together
 * with the project passed in. The quote, escape and line-end values have defaults, so a form that
 * sets only the delimiter still yields a full config. Two string forms are kept: toStringSafe for
 * logs, which shortens the id list to a count and makes line breaks visible, and toString, which
 * prints everything raw.
 */
package co.melnoria.plantview.local.web.controller.hotspots;

import co.melnoria.plantview.local.components.ProjectMerged;
import co.melnoria.plantview.local.components.hotspots.csv.export.HotspotExportCSVConfig;

import java.util.List;

/**
 * Export Hotspot(s) in CSV format form
 */
public class HotspotExportCSVForm implements HotspotExchangeCSVForm {

	/**
	 * Boxed, but getQuotechar unboxes it to char, so it must not be set to null or that getter
	 * throws NullPointerException; the same holds for escapechar.
	 */
	private Character quotechar = '"';
	private Character escapechar = '"';
	/**
	 * Written as the real newline character, which is why toStringSafe rewrites it before
	 * printing.
	 */
	private String lineEnd = "\n";
	private boolean includeNotes = false;
	private boolean notesText = false;
	private boolean includeTags = false;
	private boolean includeCoordinates = false;
	private boolean includeLocations = false;
	private boolean onlyNearestLocation = false;
	
	/**
	 * No default: it stays null until set, and getExportConfig needs it.
	 */
	protected Delimiters delimiter;
	protected String elementUuid;
	protected List<String> hotspotIds;
	
	public char getQuotechar() {
		return quotechar;
	}
	public void setQuotechar(Character quotechar) {
		this.quotechar = quotechar;
	}
	public char getEscapechar() {
		return escapechar;
	}
	public void setEscapechar(Character escapechar) {
		this.escapechar = escapechar;
	}
	public String getLineEnd() {
		return lineEnd;
	}
	public void setLineEnd(String lineEnd) {
		this.lineEnd = lineEnd;
	}
	public boolean isIncludeNotes() {
		return includeNotes;
	}
	public void setIncludeNotes(boolean includeNotes) {
		this.includeNotes = includeNotes;
	}
	public boolean isNotesText() {
		return notesText;
	}
	public void setNotesText(boolean notesText) {
		this.notesText = notesText;
	}
	public boolean isIncludeTags() {
		return includeTags;
	}
	public void setIncludeTags(boolean includeTags) {
		this.includeTags = includeTags;
	}
	public boolean isIncludeCoordinates() {
		return includeCoordinates;
	}
	public void setIncludeCoordinates(boolean includeCoordinates) {
		this.includeCoordinates = includeCoordinates;
	}
	public boolean isIncludeLocations() {
		return includeLocations;
	}
	public void setIncludeLocations(boolean includeLocations) {
		this.includeLocations = includeLocations;
	}
	public boolean isOnlyNearestLocation() {
		return onlyNearestLocation;
	}
	public void setOnlyNearestLocation(boolean onlyNearestLocation) {
		this.onlyNearestLocation = onlyNearestLocation;
	}
	public Delimiters getDelimiter() {
		return delimiter;
	}
	public void setDelimiter(Delimiters delimiter) {
		this.delimiter = delimiter;
	}
	/**
	 * True only when an element UUID has been set; the flag is not stored but read from
	 * elementUuid on each call.
	 */
	public boolean isExtended() {
		return elementUuid != null;
	}
	public String getElementUuid() {
		return elementUuid;
	}
	public void setElementUuid(String elementUuid) {
		this.elementUuid = elementUuid;
	}
	public List<String> getHotspotIds() {
		return hotspotIds;
	}
	public void setHotspotIds(List<String> hotspotIds) {
		this.hotspotIds = hotspotIds;
	}
	
	/**
	 * Argument order must match HotspotExportCSVConfig.with, since several neighbours share a type
	 * (the six booleans sit side by side). Calling this while delimiter is null throws
	 * NullPointerException.
	 */
	public HotspotExportCSVConfig getExportConfig(ProjectMerged projectMerged) { 
		return HotspotExportCSVConfig.with(
				projectMerged,	
				delimiter.delimiter(), 
				quotechar, 
				escapechar, 
				lineEnd, 
				includeNotes, 
				notesText,
				includeTags,
				includeCoordinates, 
				includeLocations,
				onlyNearestLocation,
				elementUuid,
				hotspotIds
		);
	}
	
	/**
	 * Builds a log line that prints only the size of hotspotIds and spells out line breaks, so a
	 * lineEnd of "\r\n" shows as the four characters \r\n, not as a real line break. Null fields
	 * are left out.
	 */
	public String toStringSafe() {
		return "HotspotExportCSVForm ["
				+ (quotechar != null ? "quotechar=" + quotechar + ", " : "")
				+ (escapechar != null ? "escapechar=" + escapechar + ", " : "")
				+ (lineEnd != null ? "lineEnd=" + lineEnd.replace("\n","\\n").replace("\r","\\r") + ", " : "")
				+ "includeNotes=" + includeNotes + ", " + "notesText=" + notesText + ", " + "includeTags=" + includeTags + ", " + 
				"includeCoordinates=" + includeCoordinates + ", includeLocations=" + 
				includeLocations + ", onlyNearestLocation=" + onlyNearestLocation + ", "
				+ (delimiter != null ? "delimiter=" + delimiter + ", " : "")
				+ (elementUuid != null ? "elementUuid=" + elementUuid + ", " : "")
				+ (hotspotIds != null ? "hotspotIds=" + hotspotIds.size() : "") + "]";
	}
	
	/**
	 * Unlike toStringSafe, prints lineEnd as is and the whole hotspotIds list, so the output can
	 * span lines and grow with the list.
	 */
	@Override
	public String toString() {
		return "HotspotExportCSVForm ["
				+ (quotechar != null ? "quotechar=" + quotechar + ", " : "")
				+ (escapechar != null ? "escapechar=" + escapechar + ", " : "")
				+ (lineEnd != null ? "lineEnd=" + lineEnd + ", " : "")
				+ "includeNotes=" + includeNotes + ", notesText=" + notesText + ", " + "includeTags=" + includeTags + ", " + "includeCoordinates=" + includeCoordinates + ", includeLocations=" + 
				includeLocations + ", onlyNearestLocation=" + onlyNearestLocation + ", "
				+ (delimiter != null ? "delimiter=" + delimiter + ", " : "")
				+ (elementUuid != null ? "elementUuid=" + elementUuid + ", " : "")
				+ (hotspotIds != null ? "hotspotIds=" + hotspotIds : "") + "]";
	}
	
}
