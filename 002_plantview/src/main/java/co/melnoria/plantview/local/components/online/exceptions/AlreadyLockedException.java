/*
 * Unchecked exception that carries only a message. ExpirationProcessor throws it when only the
 * locked path exists.
 */
package co.melnoria.plantview.local.components.online.exceptions;

public class AlreadyLockedException extends RuntimeException {

    public AlreadyLockedException(String message) {
        super(message);
    }
}
