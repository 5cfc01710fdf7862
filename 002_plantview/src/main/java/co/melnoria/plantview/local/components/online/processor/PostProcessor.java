/*
 * Contract for a step that takes the context together with a throwable, as EndPostProcessor does
 * to report a run's outcome.
 */
package co.melnoria.plantview.local.components.online.processor;

import co.melnoria.plantview.local.components.online.BotWorkerContext;

public interface PostProcessor {

    void process(BotWorkerContext context, Throwable error);

}
