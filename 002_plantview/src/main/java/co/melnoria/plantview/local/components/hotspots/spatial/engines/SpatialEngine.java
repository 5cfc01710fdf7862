/*
 * Runs a context through an ordered list of processors, then through every post processor with the
 * response and any throwable caught. It throws SpatialEngineException when the response reports an
 * error afterwards.
 */
package co.melnoria.plantview.local.components.hotspots.spatial.engines;

import co.melnoria.plantview.local.components.hotspots.spatial.engines.context.SpatialEngineContext;

import java.util.ArrayList;
import java.util.List;

import org.springframework.transaction.annotation.Transactional;

public class SpatialEngine <C extends SpatialEngineContext<?>, R extends SpatialEngineResponse> {

    protected List<Processor<C>> processors;

    protected List<PostProcessor<C,R>> postProcessors;

    /**
     * Both lists start empty here; the fields are protected, so they are filled from outside this
     * constructor.
     */
    public SpatialEngine(){
        processors = new ArrayList<>();
        postProcessors = new ArrayList<>();
    }

    @Transactional
    public SpatialEngineResponse work(C context, R response){
        Throwable error = null;
        try {

            for (Processor<C> processor : processors) {
                processor.process(context);
            }

        } catch (Throwable t){
            // The first throwable stops the remaining processors and is handed to the post
            // processors instead of propagating.
            error = t;
        } finally {

            // Because this runs in finally, post processors see both successful and failed runs.
            for (PostProcessor<C,R> postProcessor : postProcessors){
                postProcessor.process(context, response, error);
            }
        }
        // Only the response decides failure, so a caught error that no post processor records
        // comes back as a normal return.
        if (response.hasError()){
            throw new SpatialEngineException(response);
        }
        return response;
    }
}
