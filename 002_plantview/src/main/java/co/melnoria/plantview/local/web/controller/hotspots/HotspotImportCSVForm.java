/*
 * Carries what the user confirmed on the CSV import preview: whether to use spatial coordinates,
 * whether to replace existing ones, and the hotspots to import. getImportContext packs these with
 * a project into an ImportHotspotContext. hasHotspots tells whether there is anything to import,
 * and toStringSafe logs a count instead of the full list.
 */
package co.melnoria.plantview.local.web.controller.hotspots;

import co.melnoria.plantview.local.components.ProjectMerged;
import co.melnoria.plantview.local.components.hotspots.csv.import_.ImportHotspotContext;
import co.melnoria.plantview.local.components.hotspots.domain.ImportedHotspot;

import java.util.List;

/**
 * Import Hotspot(s) in CSV format from preview form
 */
public class HotspotImportCSVForm {
	
	private boolean withSpatialCoords;
	private boolean 				replaceSpatialCoords;
	private List<ImportedHotspot> 	hotspots;
	
	public boolean isWithSpatialCoords() {
		return withSpatialCoords;
	}
	public void setWithSpatialCoords(boolean withSpatialCoords) {
		this.withSpatialCoords = withSpatialCoords;
	}
	
	public boolean isReplaceSpatialCoords() {
		return replaceSpatialCoords;
	}
	public void setReplaceSpatialCoords(boolean replaceSpatialCoords) {
		this.replaceSpatialCoords = replaceSpatialCoords;
	}

	public List<ImportedHotspot> getHotspots() {
		return hotspots;
	}
	public void setHotspots(List<ImportedHotspot> hotspots) {
		this.hotspots = hotspots;
	}
	
	/**
	 * False for both a null and an empty list, so callers can check this one method before
	 * building the context.
	 */
	public boolean hasHotspots()  {
		return hotspots != null && ! hotspots.isEmpty();
	}

	/**
	 * Passes the list by reference, so changes made to it afterwards show up in the context.
	 */
	public ImportHotspotContext getImportContext(ProjectMerged projectMerged) {
		return new ImportHotspotContext(
				projectMerged,
				withSpatialCoords,
				replaceSpatialCoords,
				hotspots);
	}
	
	/**
	 * Prints only the number of hotspots. With a null list the text ends in ", ]".
	 */
	public String toStringSafe() {
		return "HotspotImportCSVForm [withSpatialCoords=" + withSpatialCoords 
				+ ", replaceSpatialCoords=" + 
				replaceSpatialCoords + ", "
				+ (hotspots != null ? "hotspots=" + hotspots.size() : "") + "]";	
	}
	
	@Override
	public String toString() {
		return "HotspotImportCSVForm [withSpatialCoords=" + withSpatialCoords + ", replaceSpatialCoords=" + replaceSpatialCoords + ", "
				+ (hotspots != null ? "hotspots=" + hotspots : "") + "]";
	}
	
}
