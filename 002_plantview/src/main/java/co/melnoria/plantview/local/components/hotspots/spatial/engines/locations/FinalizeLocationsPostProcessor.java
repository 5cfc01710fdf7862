/*
 * After the locations pipeline ends, runs the shared finalize step. Then, if the response holds no
 * error, it copies ready locations from the context into the response and logs the position and
 * scan counts.
 */
package co.melnoria.plantview.local.components.hotspots.spatial.engines.locations;

import co.melnoria.plantview.local.components.hotspots.spatial.engines.FinalizePostProcessor;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class FinalizeLocationsPostProcessor extends FinalizePostProcessor<SpatialLocationsContext, SpatialLocationsResponse> {

	protected static final Logger logger = LoggerFactory.getLogger(FinalizeLocationsPostProcessor.class);

	@Override
	public void process(SpatialLocationsContext context, SpatialLocationsResponse response, Throwable error) {
		super.process(context, response, error);
		if (response.hasNoError()) {
			// Only ready candidates reach the response; candidates in any other state stay in the
			// context only, having been logged by the report step.
			context.spatialLocations().stream().filter(l->l.isStateReady()).forEach(l->response.add(l));
			if (response.getElementHotspotsSize() > 0)
				context.info(logger, "Found {} position(s) in {} scan(s)",
						response.getElementHotspotsSize(), response.getElementNodesSize());
		}
	}
}
