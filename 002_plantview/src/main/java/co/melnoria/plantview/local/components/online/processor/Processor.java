/*
 * Contract for a worker step, pairing a runnable check on the context with the step's work.
 */
package co.melnoria.plantview.local.components.online.processor;

import co.melnoria.plantview.local.components.online.BotWorkerContext;

public interface Processor {

    boolean isRunnable(BotWorkerContext context);

    void process(BotWorkerContext context);
}
