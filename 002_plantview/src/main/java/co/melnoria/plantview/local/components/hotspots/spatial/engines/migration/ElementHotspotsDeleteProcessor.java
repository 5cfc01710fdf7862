/*
 * Deletes the element hotspots that make up the migration's hotspot sets. It flattens every set
 * into one list of element hotspot ids and removes them in a single bulk call, which the migration
 * engine runs after the coordinates are stored.
 */
package co.melnoria.plantview.local.components.hotspots.spatial.engines.migration;

import co.melnoria.plantview.local.components.hotspots.spatial.engines.Processor;
import co.melnoria.plantview.local.components.hotspots.spatial.engines.ProcessorException;
import co.melnoria.projects.domain.BaseProjectElementHotspot;

import java.util.List;
import java.util.stream.Collectors;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class ElementHotspotsDeleteProcessor implements Processor<SpatialMigrationContext> {

	protected static final Logger logger = LoggerFactory.getLogger(ElementHotspotsDeleteProcessor.class);

	@Override
	public void process(SpatialMigrationContext context) {
		List<BaseProjectElementHotspot.ProjectElementHotspotId> elementHotspotIds = context.spatialHotspotSets()
				.stream().flatMap(s->s.spatialHotspots().stream())
				.map(sh->sh.getElementHotspotId()).collect(Collectors.toList());
		context.info(logger, "Hotspot positions to delete: {}", elementHotspotIds.size());
		// An empty id list skips the service call and the done message.
		if (!elementHotspotIds.isEmpty()) {
			try {
				context.deleteProjectElementHotspots(elementHotspotIds);
			} catch (Exception x) {
				// Any failure from the bulk delete is rethrown wrapped in ProcessorException.
				throw new ProcessorException(x);
			}
			context.info(logger, "Hotspot positions deleted");
		}
	}

}
