/*
 * Logs every position candidate of the run, grouped so that each hotspot's heading line is
 * followed by one line per candidate. Candidates are first sorted by hotspot title using the
 * natural comparator, and by state order when titles are equal. The detail line then depends on
 * the state. Ready candidates show the hotspot position, coordinates and delta. Errors show the
 * root-cause message. Tolerance breaches show the expected and hit coordinates with their
 * distance.
 */
package co.melnoria.plantview.local.components.hotspots.spatial.engines.positions;

import co.melnoria.components.errors.ThrowableUtils;
import co.melnoria.components.string.StringComparators;
import co.melnoria.plantview.local.components.hotspots.spatial.SpatialElementHotspotCandidate;
import co.melnoria.plantview.local.components.hotspots.spatial.engines.Processor;
import co.melnoria.projects.domain.ProjectElementSpatialHotspot;

import java.util.List;
import java.util.stream.Collectors;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class SpatialHotspotPositionsReportProcessor implements Processor<SpatialPositionsContext> {

    protected static final Logger logger = LoggerFactory.getLogger(SpatialHotspotPositionsReportProcessor.class);

    public SpatialHotspotPositionsReportProcessor() {
        super();
    }

    @Override
    public void process(SpatialPositionsContext context) {

        List<SpatialHotspotPosition> spatialPositions = context.spatialPositions()
                .stream()
                .sorted((a, b) -> {
                    if (a.getHotspotTitle().equals(b.getHotspotTitle())) {
                        return (a.getState().ordinal() - b.getState().ordinal());
                    } else {
                        return StringComparators.getNaturalComparator().compare(a.getHotspotTitle(), b.getHotspotTitle());
                    }
                })
                .collect(Collectors.toList());
        // Holds the hotspot whose heading was printed last. A heading line with an empty message
        // is emitted whenever the hotspot id differs from that of the previous candidate.
        ProjectElementSpatialHotspot hotspot = null;
        for (SpatialHotspotPosition position: spatialPositions) {
            if (hotspot == null || !position.getHotspotId().equals(hotspot.getHotspotId())) {
                hotspot = position.getSpatialElementHotspot();
                context.info(logger, position, "");
            }
            report(context, position);
        }
    }

    /**
     * Builds one line that starts with the state name in parentheses, such as "(ERROR) | cause",
     * then adds the details that state carries.
     */
    private void report(SpatialPositionsContext context, SpatialHotspotPosition position) {

        StringBuilder message = new StringBuilder();
        message.append("(").append(position.getState().name()).append(")");

        if (position.isStateReady()) {
            message.append(" | ");
            message.append("[").append(context.format(position.getSpatialElementHotspot().getPosition(),3)).append("]");
            message.append(" ");
            message.append("[").append(context.format(position.getSpatialElementHotspot().getCoords(),3)).append("]");
            message.append(" | ");
            // The ready branch appends the raw delta, while the tolerance branch below formats it
            // to three decimals.
            message.append("delta=").append(position.getDistanceBetweenHotspotCoordsAndPointCloud());
        } else {
            message.append(" | ");
            final SpatialElementHotspotCandidate.State state = position.getState();
            if (SpatialElementHotspotCandidate.State.ERROR.equals(state)) {
                message.append(ThrowableUtils.resolveCauseMessage(position.getError()));
            } else if (SpatialElementHotspotCandidate.State.TOLERANCE_EXCEEDED.equals(state)) {
                message.append("[").append(context.format(position.getSpatialElementHotspot().getCoords(),3)).append("]");
                message.append(" <-> ");
                message.append("[").append(context.format(position.getPointCloud(),3)).append("]");
                message.append(" | ");
                message.append("delta=").append(context.format(position.getDistanceBetweenHotspotCoordsAndPointCloud(),3));
            } else {
                message.append("[").append(context.format(position.getSpatialElementHotspot().getPosition(),3)).append("]");
                message.append(" ");
                message.append("[").append(context.format(position.getSpatialElementHotspot().getCoords(),3)).append("]");
            }
        }
        context.info(logger, position, message.toString());
    }
}
