/*
 * Plain result object that separates two ideas of failure: hasError means a cause was set, and
 * isInError means the code is not CODE_OK. TaskEnding aligns them by setting CODE_ERROR whenever
 * it ends a task in error.
 */
package co.melnoria.tasks;

/**
 * Outcome of a task: code 0 means ok; a cause means the task failed with an error.
 */
public class TaskResult {

	public static final int CODE_OK = 0;
	public static final int CODE_ERROR = 12;

	private int code;
	private String message;
	private Throwable cause;

	/**
	 * The int field defaults to 0, so a new result starts with CODE_OK and no cause.
	 */
	public TaskResult() {
	}

	public TaskResult(int code, String message, Throwable cause) {
		this.code = code;
		this.message = message;
		this.cause = cause;
	}

	public static TaskResult ok() {
		return new TaskResult();
	}

	public static TaskResult ko(Throwable cause) {
		// The message is copied from the cause at creation and may be null.
		return new TaskResult(CODE_ERROR, cause.getMessage(), cause);
	}

	public boolean hasError() {
		return cause != null;
	}

	public boolean isInError() {
		return code != CODE_OK;
	}

	public int getCode() {
		return code;
	}

	public void setCode(int code) {
		this.code = code;
	}

	public String getMessage() {
		return message;
	}

	public void setMessage(String message) {
		this.message = message;
	}

	public Throwable getCause() {
		return cause;
	}

	public void setCause(Throwable cause) {
		this.cause = cause;
	}
}
