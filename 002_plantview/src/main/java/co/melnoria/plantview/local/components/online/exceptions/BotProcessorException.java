/*
 * Unchecked exception wrapping a message and a cause. Processors throw it when moving or listing
 * folders fails.
 */
package co.melnoria.plantview.local.components.online.exceptions;

public class BotProcessorException extends RuntimeException{

    public BotProcessorException(String message, Throwable cause) {
        super(message, cause);
    }
}
