/*
 * Unchecked exception carrying a message and an optional cause, so callers need not declare it.
 */
package co.melnoria.plantview.local.components.online.exceptions;

/**
 * Failure of a bot step (online configuration, company sync).
 */
public class BotException extends RuntimeException {

    private static final long serialVersionUID = 1L;

    public BotException(String message) {
        super(message);
    }

    public BotException(String message, Throwable cause) {
        super(message, cause);
    }
}
