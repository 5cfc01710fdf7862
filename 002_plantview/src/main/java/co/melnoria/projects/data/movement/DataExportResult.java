/*
 * Holds the outcome of an export: either the compressed data set bytes with a summary message, or
 * the throwable that stopped it. Whether the result counts as success depends only on whether an
 * error is held.
 */
package co.melnoria.projects.data.movement;

public class DataExportResult {

	private final byte[] buffer;
	private final Throwable error;
	private final String message;

	private DataExportResult(byte[] buffer, Throwable error, String message) {
		this.buffer = buffer;
		this.error = error;
		this.message = message;
	}

	public static DataExportResult ok(byte[] buffer, String message) {
		return new DataExportResult(buffer, null, message);
	}

	/**
	 * Expects a non-null error. The stored message is the error's own message and may be null;
	 * getErrorMessage then falls back to the class name.
	 */
	public static DataExportResult ko(Throwable error) {
		return new DataExportResult(null, error, error.getMessage());
	}

	/**
	 * A result made by ok counts as success even when its buffer is null.
	 */
	public boolean isOk() {
		return error == null;
	}

	public boolean isKo() {
		return !isOk();
	}

	public byte[] getBuffer() {
		return buffer;
	}

	public Throwable getError() {
		return error;
	}

	/** The error's message, or its class name when it has none; null when there is no error. */
	public String getErrorMessage() {
		return error == null ? null : error.getMessage() != null ? error.getMessage() : error.getClass().getName();
	}

	public String getMessage() {
		return message;
	}
}
