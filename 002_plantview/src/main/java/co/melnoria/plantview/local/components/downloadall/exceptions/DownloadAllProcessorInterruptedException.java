/*
 * Processor failure that stops a download-all run, tagged with an InterruptionCause code and an
 * optional untyped payload. getMore casts the payload to whatever type the caller assigns it to,
 * so a wrong type only fails with ClassCastException at the caller.
 */
package co.melnoria.plantview.local.components.downloadall.exceptions;

public class DownloadAllProcessorInterruptedException extends DownloadAllProcessorException {
	
	public enum InterruptionCause {
		CHECK_FAILED,
		MAX_ERROR_EXCEEDED,
		TASK_INTERRUPTED,
		TASK_CANCELLED
	}
	
	/**
	 * This field is separate from Throwable's cause chain; none of these constructors sets a
	 * Throwable cause.
	 */
	private InterruptionCause cause;
	
	private Object more;

	public InterruptionCause getInterruptionCause() {
		return cause;
	}
	
	@SuppressWarnings("unchecked")
	public <T> T getMore() {
		return (T) more;
	}
	
	public DownloadAllProcessorInterruptedException(InterruptionCause cause) {
		super();
		this.cause = cause;
	}

	public DownloadAllProcessorInterruptedException(InterruptionCause cause, Object more) {
		super();
		this.cause = cause;
		this.more = more;
	}

	public DownloadAllProcessorInterruptedException(InterruptionCause cause, String message) {
		super(message);
		this.cause = cause;
	}

	public DownloadAllProcessorInterruptedException(InterruptionCause cause, Object more, String message) {
		super(message);
		this.cause = cause;
		this.more = more;
	}
	
	/**
	 * Leaves out the code, message and payload parts whose values are null.
	 */
	@Override
	public String toString() {
		return "DownloadAllProcessorInterruptedException ["
				+ (cause != null ? "code=" + cause + ", " : "")
				+ (getMessage() != null ? "message=" + getMessage() : "")
				+ (more != null ? "more=" + more + ", " : "")
				+ "]";
	}

}
