/*
 * Copies each hotspot whose candidate reached the ready state from the context into the response
 * after the shared finalize step has run, then logs how many were found. Candidates in other
 * states stay only in the context, where the report step has already listed them.
 */
package co.melnoria.plantview.local.components.hotspots.spatial.engines.positions;

import co.melnoria.plantview.local.components.hotspots.spatial.engines.FinalizePostProcessor;
import co.melnoria.plantview.local.components.hotspots.spatial.engines.locations.FinalizeLocationsPostProcessor;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class FinalizePositionsPostProcessor extends FinalizePostProcessor<SpatialPositionsContext, SpatialPositionsResponse> {

    protected static final Logger logger = LoggerFactory.getLogger(FinalizeLocationsPostProcessor.class);

    public FinalizePositionsPostProcessor() {
        super();
    }

    @Override
    public void process(SpatialPositionsContext context, SpatialPositionsResponse response, Throwable error) {
        super.process(context, response, error);
        if (response.hasNoError()) {
            context.spatialPositions().stream()
                    .filter(l -> l.isStateReady())
                    .forEach(l -> response.add(l));
            // Nothing is logged when no candidate is ready, so an empty run adds no line.
            if (response.getElementHotspotsSize() > 0) {
                context.info(logger, "Position(s) found: {}", response.getElementHotspotsSize());
            }
        }
    }
}
