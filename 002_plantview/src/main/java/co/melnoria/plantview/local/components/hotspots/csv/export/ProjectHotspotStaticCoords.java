/*
 * Adds no state of its own; its type alone marks coordinates taken from non-spatial element
 * hotspots, so instanceof checks route them to static handling.
 */
package co.melnoria.plantview.local.components.hotspots.csv.export;

import co.melnoria.projects.domain.Coords;
import co.melnoria.projects.domain.ProjectHotspotCoords;

public class ProjectHotspotStaticCoords extends ProjectHotspotCoords {

	public ProjectHotspotStaticCoords(String projectId, String hotspotId, String coordsId, Coords coords) {
		super(projectId, hotspotId, coordsId, coords);
	}
}
