/*
 * Logs one report line for every candidate after evaluation, ordered for reading. Candidates are
 * sorted into a new list by name, using the natural string comparator, with ties broken by state
 * order. The live context list is left untouched. For each candidate it logs a bare prefix line,
 * then a line whose content depends on the state. READY and TOLERANCE_EXCEEDED candidates get a
 * full dump of the distances, while the other states get their error text or their angles and
 * coordinates.
 */
package co.melnoria.plantview.local.components.pointcloud.engines.tolerance;

import co.melnoria.components.engines.Processor;
import co.melnoria.components.errors.ThrowableUtils;
import co.melnoria.components.string.StringComparators;
import co.melnoria.projects.domain.Coords;

import java.util.List;
import java.util.Objects;
import java.util.stream.Collectors;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Log Tolerance computation report.
 *
 */
public class ToleranceReportProcessor implements Processor<ToleranceContext> {

    protected static final Logger logger = LoggerFactory.getLogger(ToleranceReportProcessor.class);

    @Override
    public void process(ToleranceContext context) {

        // Sorting a stream copy leaves the context's list in its original order, so the indexes
        // kept in the response still match.
        List<ToleranceCandidate> candidates = context.getCandidates()
                .stream()
                .sorted((a, b) -> {
                    if (a.getName().equals(b.getName())) {
                        // Candidates with equal names are ordered by state ordinal, so a READY
                        // entry is printed before an ERROR one.
                        return a.getState().ordinal() - b.getState().ordinal();
                    }

                    return StringComparators.getNaturalComparator().compare(a.getName(), b.getName());
                })
                .collect(Collectors.toList());

        for (ToleranceCandidate candidate : candidates) {
            // An empty message logs just the scan and candidate prefix, which acts as a separator
            // between candidates.
            context.info(logger, candidate, "");
            report(context, candidate);
        }

    }

    private void report(ToleranceContext context, ToleranceCandidate candidate) {

        StringBuilder message = new StringBuilder();
        // Every line starts with the state and type names, for example "(READY) {POINT_CLOUD} | ".
        message.append("(").append(candidate.getState().name()).append(")");
        message.append(" {").append(candidate.getType().name()).append("}");
        message.append(" | ");


        if (candidate.isStateReady()) {
            dumpComputation(context, candidate, message);
        } else if (candidate.isStateError()) {
            // Prints the error's resolved cause message, or its printout when there is none.
            message.append(ThrowableUtils.resolveCauseMessageOrPrint(candidate.getError()));
        } else if (candidate.isElevationRangeExceeded()) {
            message.append("[").append(context.format(candidate.getSpaceAxes(), 3)).append("]");
        } else if (candidate.isToleranceExceeded()) {
            dumpComputation(context, candidate, message);
        } else { // vertex not found
            message.append("[").append(context.format(candidate.getSpaceAxes(), 3)).append("]");
            message.append(" [").append(context.format(candidate.getCoords(), 3)).append("]");
        }

        context.info(logger, candidate, message.toString());
    }

    private void dumpComputation(ToleranceContext context, ToleranceCandidate candidate, StringBuilder message) {
        message.append("[").append(context.format(candidate.getCoords(), 3)).append("]");
        message.append(" <=> [").append(context.format(candidate.getSpaceAxes(), 3)).append("]");

        // The x̄ marker flags a surface candidate, whose point is the centroid of the grid rather
        // than a single hit.
        message.append(" -> ").append(candidate.isTypeSurface() ? "x\u0304" : "").append(" [");
        Coords pointCloud = candidate.getPointCloud();
        // The point is null for an UNKNOWN candidate or a surface below the fill threshold; the
        // brackets are then printed empty.
        if (Objects.nonNull(pointCloud)) {
            message.append(context.format(candidate.getPointCloud(), 3));
        }
        message.append("]");

        message.append(" | neighbour_dist=").append(context.format(candidate.getDistanceBetweenScanAndNeighbour(), 3));
        message.append(" | ").append(candidate.isTypeSurface() ? "x\u0304 " : "").append("point_cloud_dist=")
                .append(context.format(candidate.getDistanceBetweenScanAndPointCloud(), 3));

        if (candidate.isTypeSurface()) {
            SurfaceDecorator surface = candidate.getSurface();
            // The integer area is widened to double so it can go through the number formatter with
            // no decimals.
            message.append(" | area=").append(context.format(surface.getArea(), 0));
            message.append(" | pc%=").append(context.format(surface.getPointCloudPercentage(), 3));
        }

        message.append(" | delta=");
        // A point-cloud candidate reports its neighbour-to-point gap; every other type reports the
        // neighbour-to-centroid gap, which prints -1.000 when it was never computed.
        if (candidate.isTypePointCloud()) {
            message.append(context.format(candidate.getDistanceBetweenNeighbourAndPointCloud(), 3));
        } else {
            message.append(context.format(candidate.getDistanceBetweenNeighbourAndAvgPointCloud(), 3));
        }
    }
}
