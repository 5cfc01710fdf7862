/*
 * Unchecked exception whose message the finalizer reports without attaching the throwable to the
 * response.
 */
package co.melnoria.plantview.local.components.pointcloud.engines.tolerance;

public class ToleranceException extends RuntimeException {

    public ToleranceException(String message) {
        super(message);
    }

    public ToleranceException(String message, Throwable cause) {
        super(message, cause);
    }
}
