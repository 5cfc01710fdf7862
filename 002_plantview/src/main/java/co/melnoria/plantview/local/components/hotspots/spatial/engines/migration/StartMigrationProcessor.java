/*
 * Runs the shared start step, then logs the configured tolerance in metres to two places, for
 * example 0.05m.
 */
package co.melnoria.plantview.local.components.hotspots.spatial.engines.migration;

import co.melnoria.plantview.local.components.hotspots.spatial.engines.StartProcessor;

public class StartMigrationProcessor extends StartProcessor<SpatialMigrationContext> {

	public StartMigrationProcessor(String title) {
		super(title);
	}

	@Override
	public void process(SpatialMigrationContext context) {
		super.process(context);
		context.info(logger, "tolerance set={}m", context.format(context.config().getTolerance(), 2));
	}

}
