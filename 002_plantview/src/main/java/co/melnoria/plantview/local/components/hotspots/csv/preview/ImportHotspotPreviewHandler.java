/*
 * Preview handler for a plain import that, when the file carries spatial coordinates, refuses any
 * row whose x, y and z already belong to the same hotspot, whether stored or from an earlier row.
 * prepare fills coordsMap once per run, and process reads and extends it.
 */
package co.melnoria.plantview.local.components.hotspots.csv.preview;

import co.melnoria.plantview.local.components.ProjectMerged;
import co.melnoria.plantview.local.components.hotspots.csv.reader.HotspotCSVReaderConfig;
import co.melnoria.plantview.local.components.hotspots.domain.ImportedHotspot;
import co.melnoria.plantview.local.components.service.ProjectElementService;
import co.melnoria.projects.domain.Coords;

import java.io.InputStream;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

public class ImportHotspotPreviewHandler extends HotspotPreviewHandler{

	private Map<String, List<Coords>> coordsMap;

	public ImportHotspotPreviewHandler(ProjectMerged merged, InputStream inputStream, HotspotCSVReaderConfig config,
			ProjectElementService elementService) {
		super(merged, inputStream, config, elementService);
	}

	@Override
	protected void prepare(HotspotPreviewContext context) {
		if (context.existSpatialCoords()) {
			if (context.isReplaceSpatialCoords()) {
				// Replacing ignores the stored coordinates, so only rows within the file are
				// compared with each other.
				coordsMap = new HashMap<>();
			}
			else {
				coordsMap = elementService.listHotspotCoords(context.getProjectMerged()).stream()
						.collect(Collectors.groupingBy(
								hc -> hc.getHotspotId(), 
								Collectors.mapping(hc -> hc.getCoords(), Collectors.toList())));
			}
		}
		else {
			// This map is immutable, but process touches the map only when spatial coordinates
			// exist, which is the same test that chose this branch.
			coordsMap = Collections.emptyMap();
		}
	}

	@Override
	protected boolean process(HotspotPreviewContext context, ImportedHotspot hotspot, int counter) {
		if (context.existSpatialCoords()) {
			// Rows that share a hotspot id, such as rows with a repeated title, share one list.
			List<Coords> existingCoords = coordsMap.computeIfAbsent(hotspot.getHotspotId(), hotspotId -> new ArrayList<>());
			Coords coords = Coords.of(hotspot.getX().doubleValue(), hotspot.getY().doubleValue(), hotspot.getZ().doubleValue());
			
			boolean found = existingCoords.stream().filter(c -> equalCoordsFull(c, coords)).findFirst().isPresent();
			if (found) {
				previewResult.addImportedHotspotRefused(counter, hotspot, "Hotspot already placed at x=" + hotspot.getX() + ", y=" + hotspot.getY() + ", z=" +  hotspot.getZ());
				return false;
			}
	
			// Example: two rows for the same hotspot at (1, 2, 3); the first is added here and the
			// second is refused above.
			existingCoords.add(coords);
		}
		
		return true;
	}
}
