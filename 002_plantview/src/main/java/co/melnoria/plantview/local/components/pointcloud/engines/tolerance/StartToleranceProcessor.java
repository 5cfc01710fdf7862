/*
 * Writes the opening log block of a tolerance run, before any candidate is examined. It logs a
 * banner, then the thresholds taken from the context, then the VPZ surface settings only when the
 * scan's bucket element is a VPZ file, and finally the scan coordinates and north offset.
 */
package co.melnoria.plantview.local.components.pointcloud.engines.tolerance;

import co.melnoria.components.engines.Processor;
import co.melnoria.plantview.local.components.io.mimetype.MimeTypes;
import co.melnoria.projects.domain.ProjectElementNode;

import java.util.Optional;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Start tolerance processor.
 * Logs the topic.
 *
 */
public class StartToleranceProcessor implements Processor<ToleranceContext> {

    protected static final Logger logger = LoggerFactory.getLogger(StartToleranceProcessor.class);

    @Override
    public void process(ToleranceContext context) {

        logger.info(""); // empty log

        context.info(logger, "******************* {} *******************", "TOLERANCE");
        // The tolerance is logged in metres because the context divides its input by 100; for
        // example, an input of 50 prints as 0.50m.
        context.info(logger, "tolerance={}m, valid surface={}%, elevationMin={}°, elevationMax={}°",
                context.format(context.getTolerance(), 2),
                context.format(context.getSurfacePointCloudPercentage(), 0),
                context.format(context.getElevationMinDeg(), 2),
                context.format(context.getElevationMaxDeg(), 2));

        // The VPZ offset and step are logged only for VPZ scans.
        if (MimeTypes.VPZ.is(context.getScan().getBucketElement())) {
            context.info(logger, "vpz surface: offset={}px, step={}px",
                    context.getSurfaceTargetOffset(), context.getSurfaceVpzStep());
        }

        ProjectElementNode scan = context.getScan();

        StringBuilder scanInfo = new StringBuilder();
        scanInfo.append("");
        scanInfo.append("[").append(context.format(scan.getBucketElement().getTruview().getCoords(), 3)).append("]");
        // A missing north offset is logged as 0.00° rather than failing on null.
        scanInfo.append(" [").append(context.format(Optional.ofNullable(scan.getNorthOffsetDegree()).orElse(0.0), 2)).append("°]");

        context.info(logger, scanInfo.toString());
    }
}
