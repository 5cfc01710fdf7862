/*
 * Import context that adds a withSpatialCoords flag to the replace-coords flag and hotspot list;
 * the flag is set once in the constructor and only read afterwards.
 */
package co.melnoria.plantview.local.components.hotspots.csv.import_;

import co.melnoria.plantview.local.components.ProjectMerged;
import co.melnoria.plantview.local.components.hotspots.domain.ImportedHotspot;

import java.util.List;

public class ImportHotspotContext extends ReplaceableCoordsImportHotspotContext {

	private boolean withSpatialCoords;
	
	public boolean isWithSpatialCoords() {
		return withSpatialCoords;
	}
	
	/**
	 * This constructor takes withSpatialCoords before replaceSpatialCoords, and both are plain
	 * booleans, so swapped arguments still compile.
	 */
	public ImportHotspotContext(ProjectMerged projectMerged, boolean withSpatialCoords, boolean replaceSpatialCoords, List<ImportedHotspot> hotspots) {
		super(projectMerged, replaceSpatialCoords, hotspots);
		this.withSpatialCoords = withSpatialCoords;
	}
}
