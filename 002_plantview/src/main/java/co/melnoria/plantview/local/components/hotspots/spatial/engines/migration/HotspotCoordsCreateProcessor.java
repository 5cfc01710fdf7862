/*
 * Creates one hotspot coordinates record per hotspot set. Each record takes the project and
 * hotspot ids from the config, a fresh tsid and the set's coordinates, and all are stored in one
 * bulk insert.
 */
package co.melnoria.plantview.local.components.hotspots.spatial.engines.migration;

import co.melnoria.components.jdbc.factory.UUIDFactory;
import co.melnoria.plantview.local.components.hotspots.spatial.engines.Processor;
import co.melnoria.plantview.local.components.hotspots.spatial.engines.ProcessorException;
import co.melnoria.projects.domain.ProjectHotspotCoords;

import java.util.List;
import java.util.stream.Collectors;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class HotspotCoordsCreateProcessor implements Processor<SpatialMigrationContext> {

	protected static final Logger logger = LoggerFactory.getLogger(HotspotCoordsCreateProcessor.class);

	@Override
	public void process(SpatialMigrationContext context) {
		List<ProjectHotspotCoords> coordsList = context.spatialHotspotSets().stream()
				.map(s->new ProjectHotspotCoords(context.config().getProjectId(), context.config().getHotspotId(), UUIDFactory.tsid(), s.getCoords()))
				.collect(Collectors.toList());
		// Blank log line separates this step from the set report before it.
		context.info(logger, "");
		context.info(logger, "Hotspot coordinates to store: {}", coordsList.size());
		if (!coordsList.isEmpty()) {
			try {
			context.createProjectHotspotCoords(coordsList);
			} catch (Exception x) {
				// Any failure from the bulk insert is rethrown wrapped in ProcessorException, as
				// in the delete step.
				throw new ProcessorException(x);
			}
			context.info(logger, "Hotspot coordinates stored");
		}
	}
}
