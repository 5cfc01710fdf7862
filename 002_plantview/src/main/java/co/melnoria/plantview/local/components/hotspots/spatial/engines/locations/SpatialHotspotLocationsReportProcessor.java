/*
 * Logs the location candidates grouped by scan. Candidates are sorted by scan name in natural
 * order and, within one scan name, by state. Each time the scan uuid changes it logs a blank line
 * and a header with the scan's coordinates and north offset, then one line per candidate. Ready
 * lines show position, coordinates and delta; error lines show the resolved cause;
 * tolerance-exceeded lines show hotspot and point cloud coordinates with the delta; any other
 * state shows the position.
 */
package co.melnoria.plantview.local.components.hotspots.spatial.engines.locations;

import co.melnoria.components.errors.ThrowableUtils;
import co.melnoria.components.string.StringComparators;
import co.melnoria.plantview.local.components.hotspots.spatial.SpatialElementHotspotCandidate;
import co.melnoria.plantview.local.components.hotspots.spatial.engines.Processor;
import co.melnoria.projects.domain.ProjectElementNode;

import java.util.List;
import java.util.stream.Collectors;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class SpatialHotspotLocationsReportProcessor implements Processor<SpatialLocationsContext> {

	protected static final Logger logger = LoggerFactory.getLogger(SpatialHotspotLocationsReportProcessor.class);

	@Override
	public void process(SpatialLocationsContext context) {
		List<SpatialHotspotLocation> spatialLocations = context.spatialLocations().stream().sorted((a,b) -> {
			if (a.getScanName().equals(b.getScanName())) {
				// Subtracting ordinals orders states as declared in the enum; for example, a state
				// declared first sorts before one declared third, and the small range cannot
				// overflow.
				return a.getState().ordinal() - b.getState().ordinal();
			}
			else {
				// Natural order sorts names with numbers by value, so a scan named with 2 comes
				// before one named with 10.
				return StringComparators.getNaturalComparator().compare(a.getScanName(), b.getScanName());
			}
		}).collect(Collectors.toList());
		ProjectElementNode scan = null;
		for (SpatialHotspotLocation location: spatialLocations) {
			// The header logic relies on the sort placing candidates of one scan next to each
			// other, since only a change from the previous candidate's uuid triggers a header.
			if (scan == null || !location.getScanUuid().equals(scan.getId().getUuid())) {
				scan = location.getScan();
				context.info(logger, scan, "");
				StringBuilder message = new StringBuilder();
				message.append("")
						.append("[").append(context.format(location.getScanCoordinates(), 3)).append("]")
						.append(" [").append(context.format(location.getScanNorthOffset(), 2)).append("\u00b0]")
						;
				context.info(logger, scan, message.toString());
			}
			report(context, location);
		}
	}

	private void report(SpatialLocationsContext context, SpatialHotspotLocation location) {

		StringBuilder message = new StringBuilder();
		message.append("(").append(location.getState().name()).append(")");
		if (location.isStateReady()) {
			message.append(" | [").append(context.format(location.getSpatialElementHotspot().getPosition(), 3)).append("]");
			message.append(" [").append(context.format(location.getSpatialElementHotspot().getCoords(), 3)).append("]");
			// Here the delta is appended as is, while the tolerance-exceeded branch formats it to
			// three places.
			message.append(" | delta=").append(location.getDistanceBetweenHotspotCoordsAndPointCloud());
		}
		else {
			message.append(" | ");
			SpatialElementHotspotCandidate.State state = location.getState();
			if (SpatialElementHotspotCandidate.State.ERROR.equals(state)) {
				// The message comes from the resolved cause of the stored error.
				message.append(ThrowableUtils.resolveCauseMessage(location.getError()));
			}
			else if (SpatialElementHotspotCandidate.State.TOLERANCE_EXCEEDED.equals(state)) {
				message.append("[").append(context.format(location.getSpatialElementHotspot().getCoords(), 3)).append("]");
				message.append(" <-> [").append(context.format(location.getPointCloud(), 3)).append("]");
				message.append(" | delta=").append(context.format(location.getDistanceBetweenHotspotCoordsAndPointCloud(), 3));
			}
			else {
				message.append("[").append(context.format(location.getSpatialElementHotspot().getPosition(), 3)).append("]");
			}
		}
		context.info(logger, location.getScan(), message.toString());
	}
}
