/*
 * Declares one step of an engine run, working only on the shared context.
 */
package co.melnoria.plantview.local.components.hotspots.spatial.engines;

import co.melnoria.plantview.local.components.hotspots.spatial.engines.context.SpatialEngineContext;

public interface Processor<C extends SpatialEngineContext<?>> {

    void process(C context);
}
