/*
 * Logs one line per hotspot set with the set's coordinates to three places, followed by the names
 * of the scans whose hotspots it holds, joined with commas. With no sets, nothing is logged, not
 * even the blank line.
 */
package co.melnoria.plantview.local.components.hotspots.spatial.engines.migration;

import co.melnoria.plantview.local.components.hotspots.spatial.SpatialElementHotspotSet;
import co.melnoria.plantview.local.components.hotspots.spatial.engines.Processor;

import java.util.List;
import java.util.stream.Collectors;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class SpatialHotspotSetReportProcessor implements Processor<SpatialMigrationContext> {

	protected static final Logger logger = LoggerFactory.getLogger(SpatialHotspotSetReportProcessor.class);

	@Override
	public void process(SpatialMigrationContext context) {
		List<SpatialElementHotspotSet> spatialHotspotSets = context.spatialHotspotSets();
		if (spatialHotspotSets.size() > 0) {
			context.info(logger, "");
			for (SpatialElementHotspotSet set: spatialHotspotSets) {
				StringBuilder report = new StringBuilder();
				report.append("").append("[").append(context.format(set.getCoords(), 3)).append("]")
					.append(" <-[").append(joinScanNames(set)).append("]");
				context.info(logger, report.toString());
			}
		}
	}

	protected String joinScanNames(SpatialElementHotspotSet set) {
		// Scan names follow the order in which hotspots were added to the set, starting with its
		// seed.
		return set.spatialHotspots().stream().map(sh->sh.getScanName()).collect(Collectors.joining(", "));
	}
}
