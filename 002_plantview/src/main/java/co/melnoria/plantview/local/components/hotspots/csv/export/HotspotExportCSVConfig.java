/*
 * Holds the hotspot CSV export settings. The CSV format fields come from CSVExportConfig, and the
 * flags here decide which columns and rows the export handlers write. Project id, partition key
 * and exclusion id are read through the ProjectMerged passed to the constructor, so those getters
 * need it to be non-null. A non-null elementUuid switches to export by element, as isByElementUuid
 * reports. hotspotIds holds an explicit list of hotspots.
 */
package co.melnoria.plantview.local.components.hotspots.csv.export;

import co.melnoria.components.csv.CSVExportConfig;
import co.melnoria.plantview.local.components.ProjectMerged;

import java.util.List;

public class HotspotExportCSVConfig extends CSVExportConfig {

	private ProjectMerged projectMerged;

	private boolean includeNotes;

	/**
	 * Only read when includeNotes is set; it turns the HTML notes into plain text.
	 */
	private boolean notesText;

	private boolean includeTags;

	/**
	 * In BySelectionExportHandler this also triggers the location lookup, because static
	 * coordinates come from the locations.
	 */
	private boolean includeCoordinates;

	private boolean includeLocations;

	/**
	 * Only takes effect when includeLocations is set. With coordinates it trims each spatial set
	 * to one link; without coordinates it keeps the nearest entry per element hotspot id.
	 */
	private boolean onlyNearestLocation;

	/**
	 * Null means the export is by selection rather than by element.
	 */
	private String elementUuid;
	
	private List<String> hotspotIds;

	public ProjectMerged getProjectMerged() {
		return projectMerged;
	}

	public String getPartitionKey() {
		return projectMerged.getPartitionKey();
	}

	public String getProjectId() {
		return projectMerged.getId();
	}

	public String getExclusionId() {
		return projectMerged.getExclusionId();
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

	public boolean isByElementUuid() {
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

	public HotspotExportCSVConfig(ProjectMerged projectMerged) {
		this.projectMerged = projectMerged;
	}

	/**
	 * Passes only the separator to the parent; quote, escape and line-end are not set here.
	 */
	public HotspotExportCSVConfig(ProjectMerged projectMerged, char separator) {
		super(separator);
		this.projectMerged = projectMerged;
	}

	/**
	 * Assigns the inherited format fields directly rather than through the parent constructor, so
	 * those fields must be visible to this subclass.
	 */
	public static HotspotExportCSVConfig with(ProjectMerged projectMerged, char separator, char quotechar, char escapechar, String lineEnd, boolean includeNotes, boolean notesText, boolean includeTags, boolean includeCoordinates, boolean includeLocations, boolean onlyNearestLocation, String elementUuid, List<String> hotspotIds) {
		HotspotExportCSVConfig config = new HotspotExportCSVConfig(projectMerged);

		config.separator = separator;
		config.quotechar = quotechar;
		config.escapechar = escapechar;
		config.lineEnd = lineEnd;

		config.includeNotes = includeNotes;
		config.notesText = notesText;
		config.includeTags = includeTags;
		config.includeCoordinates = includeCoordinates;
		config.includeLocations = includeLocations;
		config.onlyNearestLocation = onlyNearestLocation;
		config.elementUuid = elementUuid;
		config.hotspotIds = hotspotIds;

		return config;
	}

	@Override
	public String toString() {
		// Leaves out projectMerged and the CSV format fields, and skips elementUuid and hotspotIds
		// when they are null.
		return "HotspotExportCSVConfig [" + "includeNotes=" + includeNotes + ", notesText=" + notesText + ", includeTags=" + includeTags + ", includeCoordinates=" + includeCoordinates + ", includeLocations=" + includeLocations + ", onlyNearestLocation=" + onlyNearestLocation + ", " + (elementUuid != null ? "elementUuid=" + elementUuid + ", " : "") + (hotspotIds != null ? "hotspotIds=" + hotspotIds : "") + "]";
	}
}
