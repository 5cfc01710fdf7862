/*
 * Context for placing hotspots on one element, named by elementUuid, on top of the hotspot list
 * and the replace-coords flag.
 */
package co.melnoria.plantview.local.components.hotspots.csv.import_;

import co.melnoria.plantview.local.components.ProjectMerged;
import co.melnoria.plantview.local.components.hotspots.domain.ImportedHotspot;

import java.util.List;
import java.util.Set;
import java.util.stream.Collectors;

public class PlaceHotspotContext extends ReplaceableCoordsImportHotspotContext {

	private String elementUuid;

	public String getElementUuid() {
		return elementUuid;
	}
	
	public Set<String> getHotspotIds(){
		// Collects the ids into a set, so rows that share a hotspot id yield it once; the set's
		// order is unspecified.
		return hotspots.stream().map(h -> h.getHotspotId()).collect(Collectors.toSet());
	}
	
	public PlaceHotspotContext(ProjectMerged projectMerged, String elementUuid, boolean replaceSpatialCoords, List<ImportedHotspot> hotspots) {
		super(projectMerged, replaceSpatialCoords, hotspots);
		this.elementUuid = elementUuid;
	}
}
