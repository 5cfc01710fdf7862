/*
 * Turns each spatial hotspot near the scan into a position candidate by aiming from the scan's
 * coordinates at the hotspot's coordinates and reading the point cloud along that direction. The
 * layer locator supplies yaw and pitch, the scan's tilt correction adjusts them, and the reader
 * returns the hit point. The candidate then compares that point with the hotspot coordinates
 * within the configured tolerance. Every candidate, whether it succeeded or failed, is added to
 * the context for the report and finalize steps.
 */
package co.melnoria.plantview.local.components.hotspots.spatial.engines.positions;

import co.melnoria.components.errors.ThrowableUtils;
import co.melnoria.e57.spi.P;
import co.melnoria.plantview.local.components.hotspots.exceptions.HotspotSpatialException;
import co.melnoria.plantview.local.components.hotspots.spatial.SpatialLayer;
import co.melnoria.plantview.local.components.hotspots.spatial.engines.Processor;
import co.melnoria.plantview.local.components.io.update.FileUpdateRegistry;
import co.melnoria.plantview.local.components.leaflet.Point3;
import co.melnoria.plantview.local.components.pointcloud.reader.PointCloudReader;
import co.melnoria.plantview.local.components.pointcloud.reader.TiltCorrection;
import co.melnoria.plantview.local.components.service.LayerLocatorService;
import co.melnoria.projects.domain.Coords;
import co.melnoria.projects.domain.ProjectElementNode;
import co.melnoria.projects.domain.ProjectElementSpatialHotspot;

import java.nio.file.Path;
import java.util.List;
import java.util.Optional;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class SpatialHotspotPositionsLoadProcessor implements Processor<SpatialPositionsContext> {

    protected static final Logger logger = LoggerFactory.getLogger(SpatialHotspotPositionsLoadProcessor.class);

    public SpatialHotspotPositionsLoadProcessor() {
        super();
    }

    @Override
    public void process(SpatialPositionsContext context) {

        ProjectElementNode scan = context.scan();

        SpatialLayer layer = context.getSpatialLayer(scan);

        // Without a valid locator no direction can be computed, so the step only warns and adds no
        // positions.
        if (layer.locator().notValid()) {
            context.warn(logger, context.messages().projectHotspotSpatialCoordinateSystemMissing(layer.delegate().getName()));
            return;
        }

        List<ProjectElementSpatialHotspot> spatialHotspots = context.listProjectElementSpatialHotspots();
        context.info(logger, "Spatial hotspot positions within distance: {}", spatialHotspots.size());
        // An empty list returns before the scan file is locked or opened.
        if (spatialHotspots.isEmpty()) {
            return;
        }

        Coords scanCoords = scan.getBucketElement().getTruview().getCoords();

        final Path scanPath = context.validateScanPath(scan.getBucketElement());
        // The read permit is taken before the reader opens, and try-with-resources closes them in
        // reverse order, so the reader is closed before the permit is released.
        try (
                FileUpdateRegistry.Permit read = context.beginScanRead(scanPath);
                PointCloudReader reader = PointCloudReader.open(scan.getBucketElement(), scanPath)
        ) {
            TiltCorrection tilt = context.tiltCorrection(scan.getBucketElement(), reader);
            for (ProjectElementSpatialHotspot spatialHotspot: spatialHotspots) {
                SpatialHotspotPosition position = new SpatialHotspotPosition(scan, spatialHotspot);
                LayerLocatorService.SpaceAxes axes = tilt.apply(layer.locator()
                        .computeYawAndPitch(
                                Point3.width(scanCoords),
                                Point3.width(spatialHotspot.getCoords()),
                                null)
                        .get());
                position.setAxes(axes);
                // A failed read marks only this candidate as an error, so the remaining hotspots
                // are still processed.
                try {
                    // The reader takes float angles, so the double yaw and pitch lose precision
                    // here.
                    final Optional<P> streamRead = reader.read((float) axes.getYaw(), (float) axes.getPitch());
                    position.setPointCloud(streamRead, context.config().getTolerance());
                } catch (HotspotSpatialException exception) {
                    position.setError(exception);
                }
                context.addSpatialHotspotPosition(position);
            }
        } catch (HotspotSpatialException exception) {
            throw exception;
        } catch (Exception exception) {
            throw new HotspotSpatialException(
                    context.messages().projectHotspotSpatialPointCloudError(ThrowableUtils.resolveCauseMessage(exception)),
                    exception
            );
        }
    }
}
