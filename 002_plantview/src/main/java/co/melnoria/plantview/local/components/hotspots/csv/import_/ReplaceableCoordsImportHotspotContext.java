/*
 * Adds to the base import context a flag telling whether existing spatial coordinates are
 * replaced; ImportHotspotContext and PlaceHotspotContext both build on it.
 */
package co.melnoria.plantview.local.components.hotspots.csv.import_;

import co.melnoria.plantview.local.components.ProjectMerged;
import co.melnoria.plantview.local.components.hotspots.domain.ImportedHotspot;

import java.util.List;

public class ReplaceableCoordsImportHotspotContext extends BaseImportHotspotContext {

	protected boolean replaceSpatialCoords;

	public boolean isReplaceSpatialCoords() {
		return replaceSpatialCoords;
	}

	public ReplaceableCoordsImportHotspotContext(ProjectMerged projectMerged, boolean replaceSpatialCoords,
			List<ImportedHotspot> hotspots) {
		super(projectMerged, hotspots);
		this.replaceSpatialCoords = replaceSpatialCoords;
	}
}
