/*
 * Groups the hotspot's legacy static element hotspots into spatial sets. First each hotspot gets
 * 3D coordinates: missing ones are read from its scan's point cloud along its stored yaw and
 * pitch, then rounded to six places. The hotspots are then sorted by distance from their own scan
 * and grouped greedily. The first remaining hotspot seeds a new set, and each remaining hotspot
 * the set accepts within tolerance is taken out of the pool.
 */
package co.melnoria.plantview.local.components.hotspots.spatial.engines.migration;

import co.melnoria.e57.spi.P;
import co.melnoria.plantview.local.components.hotspots.exceptions.HotspotSpatialException;
import co.melnoria.plantview.local.components.hotspots.spatial.SpatialElementHotspot;
import co.melnoria.plantview.local.components.hotspots.spatial.SpatialElementHotspotSet;
import co.melnoria.plantview.local.components.hotspots.spatial.engines.Processor;
import co.melnoria.plantview.local.components.service.LayerLocatorService;
import co.melnoria.projects.domain.BucketElement;
import co.melnoria.projects.domain.Coords;
import co.melnoria.projects.domain.Position;
import co.melnoria.projects.domain.ProjectElementHotspot;

import java.util.Iterator;
import java.util.List;
import java.util.Optional;
import java.util.stream.Collectors;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class SpatialHotspotSetLoadProcessor implements Processor<SpatialMigrationContext> {

	protected static final Logger logger = LoggerFactory.getLogger(SpatialHotspotSetLoadProcessor.class);

	@Override
	public void process(SpatialMigrationContext context) {
		List<ProjectElementHotspot> elementHotspots = context.listProjectElementStaticHotspots();
		for (ProjectElementHotspot elementHotspot: elementHotspots) {
			BucketElement scan = elementHotspot.getBucketElement();
			if (notValidCoords(elementHotspot)) {
				// The stored position's yaw and pitch choose which point of the scan's cloud gives
				// the coordinates.
				Optional<P> pointCloud = context.readPointCloud(scan, toSpaceAxes(elementHotspot.getPosition()));
				if (pointCloud.isPresent()) {
					elementHotspot.setCoords(toCoords(pointCloud.get()).round(6));
				}
				else {
					// A hotspot with no coordinates and no point found stops the whole step with
					// an exception naming the scan's short path.
					throw new HotspotSpatialException(context.messages().projectHotspotSpatialPointCloudVertexNotFoundIn(scan.getId().toShortPath()));
				}
			}
			else {
				elementHotspot.getCoords().round(6);
			}
		}

		List<SpatialElementHotspot> spatialHotspots = elementHotspots.stream()
				.map(h->new SpatialElementHotspot(h))
				.sorted(context.sortSpatialElementHotspotByDistanceFromOwnScan)
				.collect(Collectors.toList());

		context.info(logger, "Spatial element hotspots found: {}", spatialHotspots.size());
		SpatialElementHotspotSet spatialHotspotSet;

		// Example: sorted hotspots A, B and C, where A's set accepts B but not C, give sets {A, B}
		// and {C}. Each pass removes at least its seed, so the loop ends.
		while (spatialHotspots.size() > 0) {
			spatialHotspotSet = new SpatialElementHotspotSet(context.config(), spatialHotspots.remove(0));
			context.addSpatialElementHotspotSet(spatialHotspotSet);
			for (Iterator<SpatialElementHotspot> iterator = spatialHotspots.iterator();iterator.hasNext();) {
				if (spatialHotspotSet.addIfWithinTolerance(iterator.next())) {
					// Removing accepted hotspots from the pool means each hotspot joins exactly
					// one set.
					iterator.remove();
				}
			}
		}
		context.info(logger, "Spatial element hotspots sets created: {}", context.spatialHotspotSets().size());
	}

	protected boolean hasValidCoords(ProjectElementHotspot elementHotspot) {
		Coords coords = elementHotspot.getCoords();
		// A null coords object or any null axis counts as missing, sending the hotspot to the
		// point cloud read.
		return coords != null && coords.getX() != null && coords.getY() != null && coords.getZ() != null;
	}

	protected boolean notValidCoords(ProjectElementHotspot elementHotspot) {
		return !hasValidCoords(elementHotspot);
	}

	protected LayerLocatorService.SpaceAxes toSpaceAxes(Position position) {
		return LayerLocatorService.SpaceAxes.with(position.getYaw().doubleValue(), position.getPitch().doubleValue());
	}

	protected Coords toCoords(P pc) {
		// The point's cartesian values are cast to double for Coords.
		return Coords.of((double)pc.getCartesianX(),(double)pc.getCartesianY(),(double)pc.getCartesianZ());
	}
}
