/*
 * Unchecked wrapper that carries a processor step's failure as its cause, with no message of its
 * own.
 */
package co.melnoria.plantview.local.components.hotspots.spatial.engines;

/**
 * Wraps a failure of a processor step so the engine's post-processors report it.
 */
public class ProcessorException extends RuntimeException {

    public ProcessorException(Throwable cause) {
        super(cause);
    }
}
