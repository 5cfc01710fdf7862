/*
 * Closes a bot worker run. The throwable is handed to the context's finalizeBotWorkContext, and
 * the returned result is logged at the level its message action picks. Only the stack case passes
 * the throwable to the logger. The cause case logs two separate lines, and any action not listed
 * logs nothing.
 */
package co.melnoria.plantview.local.components.online.processor;

import co.melnoria.plantview.local.components.online.BotWorkerContext;
import co.melnoria.plantview.local.components.online.BotWorkerResult;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class EndPostProcessor implements PostProcessor {

    private static Logger logger = LoggerFactory.getLogger(EndPostProcessor.class);

    @Override
    public void process(BotWorkerContext context, Throwable error) {
        BotWorkerResult botWorkerResult = context.finalizeBotWorkContext(error);
        switch (botWorkerResult.getMessageAction()){
            case PRINT_ERROR_STACK:
                // Passing the throwable as the last argument makes SLF4J print its stack trace.
                logger.error(botWorkerResult.getMessage(), error);
                break;

            case PRINT_ERROR_MESSAGE:
                logger.error(botWorkerResult.getMessage());
                break;

            case PRINT_ERROR_CAUSE_MESSAGE:
                logger.error(botWorkerResult.getMessage());
                logger.error(botWorkerResult.getCauseMessage());
                break;

            case PRINT_WARN_MESSAGE:
                logger.warn(botWorkerResult.getMessage());
                break;
            case PRINT_MESSAGE:
                logger.info(botWorkerResult.getMessage());
                break;
            default:
                break;
        }
    }
}
