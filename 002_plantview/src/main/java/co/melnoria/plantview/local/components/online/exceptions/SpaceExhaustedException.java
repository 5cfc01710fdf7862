/*
 * Unchecked exception that carries only a message and no cause.
 */
package co.melnoria.plantview.local.components.online.exceptions;

public class SpaceExhaustedException extends RuntimeException {

    public SpaceExhaustedException(final String message) {
        super(message);
    }
}
