/*
 * Unchecked exception, with or without a message. ExpirationProcessor throws it bare after locking
 * an expired folder.
 */
package co.melnoria.plantview.local.components.online.exceptions;

public class ExpiredException extends RuntimeException {

    public ExpiredException() {
    }

    public ExpiredException(String message) {
        super(message);
    }
}
