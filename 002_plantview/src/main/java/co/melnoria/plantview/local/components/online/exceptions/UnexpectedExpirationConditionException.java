/*
 * Unchecked exception that carries only a message. It is thrown when the main and locked paths are
 * both present or both absent.
 */
package co.melnoria.plantview.local.components.online.exceptions;

public class UnexpectedExpirationConditionException extends RuntimeException {

    public UnexpectedExpirationConditionException(String message) {
        super(message);
    }
}
