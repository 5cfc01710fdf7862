/*
 * Adds a line with the configured distance and tolerance after the start banner. Tolerance is
 * already divided by 100 and is printed with two decimals, so an argument of 25 logs 0.25m.
 */
package co.melnoria.plantview.local.components.hotspots.spatial.engines;

import co.melnoria.plantview.local.components.hotspots.spatial.engines.context.SpatialEngineContext;

public class StartDetailedProcessor<C extends SpatialEngineContext<?>> extends StartProcessor<C> {

    public StartDetailedProcessor(String title){ super(title); }

    @Override
    public void process(C context) {
        super.process(context);
        context.info(logger, "distance={}m, tolerance={}m", context.config().getDistance(), context.format(context.config().getTolerance(), 2));
    }
}
