/*
 * Extends the shared start step, labelled "POSITIONS", by logging the scan's coordinates to three
 * decimals and its north offset to two decimals with a degree sign.
 */
package co.melnoria.plantview.local.components.hotspots.spatial.engines.positions;

import co.melnoria.plantview.local.components.hotspots.spatial.engines.StartDetailedProcessor;
import co.melnoria.projects.domain.ProjectElementNode;

import java.util.Optional;

public class StartPositionsProcessor extends StartDetailedProcessor<SpatialPositionsContext> {

    public StartPositionsProcessor() {
        super("POSITIONS");
    }

    @Override
    public void process(SpatialPositionsContext context) {
        super.process(context);

        ProjectElementNode scan = context.scan();

        StringBuilder scanInfo = new StringBuilder();
        scanInfo.append("");
        scanInfo.append("[").append(context.format(scan.getBucketElement().getTruview().getCoords(),3)).append("]");
        scanInfo.append(" ");
        // A scan without a north offset is logged as 0 instead of failing on a null unboxing.
        scanInfo.append("[").append(context.format(Optional.ofNullable(scan.getNorthOffsetDegree()).orElse(0D).doubleValue(),2)).append("\u00b0]");
        context.info(logger, scanInfo.toString());
    }
}
