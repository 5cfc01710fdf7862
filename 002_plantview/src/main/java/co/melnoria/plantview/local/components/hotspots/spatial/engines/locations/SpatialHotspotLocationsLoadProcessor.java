/*
 * Builds one location candidate for each stored spatial hotspot within the configured distance of
 * the hotspot. It first fetches the scans behind those hotspots in one batch, keyed by scan uuid.
 * For each hotspot it computes yaw and pitch from the scan's coordinates toward the hotspot's
 * coordinates, corrects the tilt and reads the point cloud along those axes. Every candidate,
 * failed or not, is added to the context for the report and finalize steps.
 */
package co.melnoria.plantview.local.components.hotspots.spatial.engines.locations;

import co.melnoria.plantview.local.components.hotspots.exceptions.HotspotSpatialException;
import co.melnoria.plantview.local.components.hotspots.spatial.SpatialLayer;
import co.melnoria.plantview.local.components.hotspots.spatial.engines.Processor;
import co.melnoria.plantview.local.components.leaflet.Point3;
import co.melnoria.plantview.local.components.service.LayerLocatorService;
import co.melnoria.projects.domain.BaseProjectElementSpatialHotspot;
import co.melnoria.projects.domain.ProjectElementNode;

import java.util.List;
import java.util.Map;
import java.util.function.Function;
import java.util.stream.Collectors;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class SpatialHotspotLocationsLoadProcessor implements Processor<SpatialLocationsContext> {

	protected static final Logger logger = LoggerFactory.getLogger(SpatialHotspotLocationsLoadProcessor.class);

	@Override
	public void process(SpatialLocationsContext context) {

		List<BaseProjectElementSpatialHotspot> spatialHotspots = context.listBaseProjectElementSpatialHotspots();
		context.info(logger, "Spatial hotspot locations within distance: {}", spatialHotspots.size());
		// With no hotspots, nothing is added and the later steps work on an empty list.
		if (spatialHotspots.isEmpty()) {
			return;
		}
		List<String> elementUuids = spatialHotspots.stream().map(h->h.getId().getElementUuid()).collect(Collectors.toList());
		// The scans come from a single service call for all element uuids, not one call per
		// hotspot.
		Map<String, ProjectElementNode> scanMap = context.listProjectElementNodeByIds(elementUuids).stream()
				.collect(Collectors.toMap(e -> e.getId().getUuid(), Function.identity()));
		context.info(logger, "Scan on project structure involved: {}", scanMap.size());

		for (BaseProjectElementSpatialHotspot spatialHotspot: spatialHotspots) {
			ProjectElementNode scan = scanMap.get(spatialHotspot.getId().getElementUuid());
			SpatialHotspotLocation location = new SpatialHotspotLocation(scan, spatialHotspot);
			SpatialLayer layer = context.getSpatialLayer(scan);

			// Without a valid locator no axes can be computed, so the candidate instead carries a
			// message naming the layer whose coordinate system is missing.
			if (layer.locator().isValid()) {
				LayerLocatorService.SpaceAxes axes = layer.locator().computeYawAndPitch(
						Point3.width(scan.getBucketElement().getTruview().getCoords()),
						Point3.width(spatialHotspot.getCoords()), null).get();
				// Tilt correction uses the scan's bucket element, so the stored axes and the point
				// cloud read both use the corrected values.
				axes = context.correctTilt(scan.getBucketElement(), axes);
				location.setAxes(axes);

				try {
					// A point cloud failure is stored on the candidate rather than thrown, so the
					// loop carries on with the remaining hotspots.
					location.setPointCloud(context.readPointCloud(scan, axes), context.config().getTolerance());
				} catch (HotspotSpatialException x) {
					location.setError(x);
				}
			}
			else {
				location.setError(context.messages().projectHotspotSpatialCoordinateSystemMissing(layer.delegate().getName()));
			}
			context.addSpatialHotspotLocation(location);
		}
	}

}
