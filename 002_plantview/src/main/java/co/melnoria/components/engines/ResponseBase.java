/*
 * Plain holder that post-processors fill; the code defaults to 0 and the error to null.
 */
package co.melnoria.components.engines;

/**
 * Outcome of an engine run: code 0 and no error mean success.
 */
public class ResponseBase {

	private int code;
	private String message;
	private Throwable error;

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

	public Throwable getError() {
		return error;
	}

	public void setError(Throwable error) {
		this.error = error;
	}

	public boolean hasError() {
		// A nonzero code alone counts as an error: code 2 with no Throwable gives true.
		return code != 0 || error != null;
	}

	public boolean noError() {
		return !hasError();
	}
}
