/*
 * Logs a start banner for a run: an empty line, then the title between runs of stars, prefixed
 * with the context's log id. Subclasses call super.process and then add their own lines.
 */
package co.melnoria.plantview.local.components.hotspots.spatial.engines;

import co.melnoria.plantview.local.components.hotspots.spatial.engines.context.SpatialEngineContext;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public abstract class StartProcessor<C extends SpatialEngineContext<?>> implements Processor<C> {

    protected static final Logger logger = LoggerFactory.getLogger(StartProcessor.class);

    private String title;

    public StartProcessor(String title){
        this.title = title;
    }

    @Override
    public void process(C context) {
        blank(context);
        separator(context);
    }

    protected void blank(C context){
        // The empty line goes straight to the logger and not through the context, so it carries no
        // log id prefix.
        logger.info("");
    }

    protected void separator(C context){
        context.info(logger, "******************* {} *******************", this.title);
    }
}
