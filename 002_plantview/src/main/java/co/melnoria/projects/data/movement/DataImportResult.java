/*
 * Holds the outcome of an import as a numeric code plus, on failure, the throwable and its
 * message. Success depends only on the code, so ok always yields CODE_OK and ko always yields
 * CODE_ERROR.
 */
package co.melnoria.projects.data.movement;

public class DataImportResult {

	public static final int CODE_OK = 0;
	/**
	 * The only non-zero code this class produces; every ko result carries it.
	 */
	public static final int CODE_ERROR = 12;

	private final int code;
	private final Throwable error;
	private final String message;

	private DataImportResult(int code, Throwable error, String message) {
		this.code = code;
		this.error = error;
		this.message = message;
	}

	public static DataImportResult ok(String message) {
		return new DataImportResult(CODE_OK, null, message);
	}

	public static DataImportResult ko(Throwable error) {
		// Expects a non-null error. The stored message may be null, in which case getErrorMessage
		// falls back to the class name.
		return new DataImportResult(CODE_ERROR, error, error.getMessage());
	}

	public boolean isOk() {
		return code == CODE_OK;
	}

	public boolean isKo() {
		return !isOk();
	}

	public int getCode() {
		return code;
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
