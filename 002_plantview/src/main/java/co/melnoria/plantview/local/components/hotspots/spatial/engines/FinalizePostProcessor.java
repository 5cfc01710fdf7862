/*
 * Turns a failed engine run into response fields. When error is null it does nothing; otherwise it
 * sets code 12 and a message and logs through the context.
 */
package co.melnoria.plantview.local.components.hotspots.spatial.engines;

import co.melnoria.components.errors.ThrowableUtils;
import co.melnoria.plantview.local.components.hotspots.exceptions.HotspotSpatialException;
import co.melnoria.plantview.local.components.hotspots.spatial.engines.context.SpatialEngineContext;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class FinalizePostProcessor<C extends SpatialEngineContext<?>, R extends SpatialEngineResponse> implements PostProcessor<C, R>{

    protected static final Logger logger = LoggerFactory.getLogger(FinalizePostProcessor.class);

    @Override
    public void process(C context, R response, Throwable error) {
        if (error!=null){
            response.setCode(12);
            // For a HotspotSpatialException, as found by ThrowableUtils, only its message is
            // recorded and no throwable is stored. Any other error also stores the throwable and
            // logs its resolved cause.
            if (ThrowableUtils.isInstanceOfCause(error, HotspotSpatialException.class)) {
                response.setMessage( error.getMessage() );
                context.error(logger, error.getMessage());
            } else {
                response.setMessage( ThrowableUtils.resolveCauseMessage(error) );
                response.setError( error );
                context.error(logger, ThrowableUtils.resolveCause(error));
            }
        }
    }
}
