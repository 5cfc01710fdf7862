/*
 * Carries what the user confirmed for placing hotspots from a CSV preview onto one element: the
 * element UUID, whether to replace spatial coordinates, and the hotspots. getPlaceContext packs
 * these with a project into a PlaceHotspotContext. hasHotspots tells whether there is anything to
 * place, and toStringSafe logs a count instead of the full list.
 */
package co.melnoria.plantview.local.web.controller.hotspots;

import co.melnoria.plantview.local.components.ProjectMerged;
import co.melnoria.plantview.local.components.hotspots.csv.import_.PlaceHotspotContext;
import co.melnoria.plantview.local.components.hotspots.domain.ImportedHotspot;

import java.util.List;

/**
 * Place Hotspot(s) in CSV format from preview form
 */
public class HotspotPlaceCSVForm {
	
	private String 					elementUuid;
	private boolean 				replaceSpatialCoords;
	private List<ImportedHotspot> 	hotspots;
	
	public String getElementUuid() {
		return elementUuid;
	}
	public void setElementUuid(String elementUuid) {
		this.elementUuid = elementUuid;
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
	 * False when the list is null or empty, for example when the preview accepted no rows.
	 */
	public boolean hasHotspots()  {
		return hotspots != null && ! hotspots.isEmpty();
	}

	/**
	 * elementUuid is passed as is, even when null; this method does not check it.
	 */
	public PlaceHotspotContext getPlaceContext(ProjectMerged projectMerged) {
		return new PlaceHotspotContext(
				projectMerged,
				elementUuid,
				replaceSpatialCoords,
				hotspots);
	}

	/**
	 * Leaves out elementUuid when it is null and prints only the size of the hotspot list.
	 */
	public String toStringSafe() {
		return "HotspotPlaceCSVForm [" 
				+ (elementUuid != null 
				? "elementUuid=" + elementUuid + ", " 
				: "") + "replaceSpatialCoords=" + replaceSpatialCoords + ", " 
				+ (hotspots != null 
				? "hotspots=" + hotspots.size() : "") + "]";
	}

	@Override
	public String toString() {
		return "HotspotPlaceCSVForm [" + (elementUuid != null 
				? "elementUuid=" + elementUuid + ", " 
				: "") + "replaceSpatialCoords=" + replaceSpatialCoords + ", "
				+ (hotspots != null 
				? "hotspots=" + hotspots : "") + "]";
	}
	
}
