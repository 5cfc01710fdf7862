/*
 * Declares a step run after the processors, given the context, the response and the throwable
 * caught, or null if none.
 */
package co.melnoria.plantview.local.components.hotspots.spatial.engines;

import co.melnoria.plantview.local.components.hotspots.spatial.engines.context.SpatialEngineContext;

public interface PostProcessor<C extends SpatialEngineContext<?>, R extends SpatialEngineResponse> {

    void process(C context, R response, Throwable error);
}
