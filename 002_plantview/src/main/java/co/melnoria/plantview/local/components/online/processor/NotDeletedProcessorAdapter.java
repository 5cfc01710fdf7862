/*
 * Base for processors that run only while the context's company configuration reports notDeleted,
 * so subclasses supply just process.
 */
package co.melnoria.plantview.local.components.online.processor;

import co.melnoria.plantview.local.components.online.BotWorkerContext;

public abstract class NotDeletedProcessorAdapter implements Processor{

    @Override
    public boolean isRunnable(BotWorkerContext context) {
        return context.getCompanyConfiguration().notDeleted();
    }
}
