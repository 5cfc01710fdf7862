/*
 * Unchecked exception for file system failures that can carry an extra object describing the
 * failed operation; callers fetch it by type with getPayload.
 */
package co.melnoria.plantview.local.components.io.service.exceptions;

/**
 * File system failure of the IO service; may carry a payload describing the operation that failed
 * (e.g. a RenameService.RenameContext).
 */
public class IOServiceException extends RuntimeException {

    private static final long serialVersionUID = 1L;

    /**
     * transient, so the payload is dropped when the exception is serialized and need not be
     * serializable itself.
     */
    private final transient Object payload;

    public IOServiceException(String message, Throwable cause) {
        this(message, cause, null);
    }

    public IOServiceException(String message, Throwable cause, Object payload) {
        super(message, cause);
        this.payload = payload;
    }

    public boolean hasPayload() {
        return payload != null;
    }

    /**
     * The payload when it is of the given type, else null.
     */
    public Object getPayload(Class<?> type) {
        // A null payload, or one of another type, gives null, so the caller's cast cannot fail.
        return type.isInstance(payload) ? payload : null;
    }
}
