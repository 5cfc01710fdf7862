/*
 * Checks a scan's tolerance candidates against its point cloud and records each outcome on the
 * candidate itself. One reader serves all candidates and is closed when the loop ends. For each
 * candidate the steps run in this order: it is rejected if its pitch is outside the context's
 * range, then it is measured directly at its yaw and pitch, and only on a miss is it compared with
 * the surrounding surface grid. A failure on one candidate is stored on that candidate and the
 * loop goes on, while a failure to open or close the reader aborts the whole step.
 */
package co.melnoria.plantview.local.components.pointcloud.engines.tolerance;

import co.melnoria.components.engines.Processor;
import co.melnoria.components.errors.ThrowableUtils;
import co.melnoria.e57.spi.P;
import co.melnoria.e57.spi.SP;
import co.melnoria.plantview.local.components.pointcloud.reader.PointCloudReader;
import co.melnoria.plantview.local.components.service.LayerLocatorService;
import co.melnoria.projects.domain.Coords;
import co.melnoria.projects.domain.ProjectElementNode;

import java.util.List;
import java.util.Optional;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Validates tolerance candidates against point clouds.
 *
 */
public class ToleranceValitationProcessor implements Processor<ToleranceContext> {

    protected static final Logger logger = LoggerFactory.getLogger(ToleranceValitationProcessor.class);

    @Override
    public void process(ToleranceContext context) {
        ProjectElementNode sphericalPhotoElement = context.getScan();
        Coords elementCoords = sphericalPhotoElement.getBucketElement().getTruview().getCoords();
        List<ToleranceCandidate> candidates = context.getCandidates();
        context.info(logger, "Tolerance candidate(s): {}", candidates.size());
        // With no candidates the method returns before the scan file is opened, so an empty list
        // costs no read.
        if (candidates.isEmpty()) {
            return;
        }

        // open chooses the reader from the scan format of the bucket element, so the same loop
        // serves both formats.
        try (PointCloudReader pointCloudReader =
                PointCloudReader.open(sphericalPhotoElement.getBucketElement(), context.getScanPath())) {
            for (ToleranceCandidate candidate : candidates) {
                LayerLocatorService.SpaceAxes spaceAxes = candidate.getSpaceAxes();
                try {

                    // If elevation is out of point cloud range, skip candidate
                    if (context.noPitchInRange((float) spaceAxes.getPitch())) {
                        // A candidate marked here never reaches read or readSurface.
                        candidate.setOutOfElevationRange();
                        continue;
                    }

                    Optional<P> optionalP = pointCloudReader.read((float) spaceAxes.getYaw(),
                            (float) spaceAxes.getPitch());
                    if (optionalP.isPresent()) {
                        candidate.setPointCloud(elementCoords, optionalP.get(), context.getTolerance());
                        continue;
                    }

                    // No direct hit: fall back to the surrounding surface
                    SP[][] sp = pointCloudReader.readSurface((float) spaceAxes.getYaw(), (float) spaceAxes.getPitch(),
                            context.getSurfaceTargetOffset(), context.getSurfaceVpzStep());
                    candidate.setPointCloudSurface(elementCoords,
                            new SurfaceDecorator(elementCoords, sp), context.getTolerance(),
                            context.getSurfacePointCloudPercentage());

                } catch (Exception e) {
                    // Catching here keeps one bad candidate from discarding the results already
                    // set on the others.
                    candidate.setError(new ToleranceException(e.getMessage(), e));
                }

            }
        } catch (Exception e) {
            // Only failures outside the per-candidate catch end up here, such as opening or
            // closing the reader; they are rewrapped with a localized message built from the
            // resolved cause.
            throw new ToleranceException(
                    context.messages().projectHotspotSpatialPointCloudError(ThrowableUtils.resolveCauseMessage(e)), e);
        }
    }

}
