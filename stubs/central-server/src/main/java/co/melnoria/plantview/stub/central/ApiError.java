package co.melnoria.plantview.stub.central;

/**
 * Part of the central server stand-in: an error answer, sent as HTTP status with the JSON
 * ResponseBase body {status, code, message} that the app's RestResponseErrorHandler reads.
 */
@SuppressWarnings("serial")
final class ApiError extends RuntimeException {

	final int status;
	final int code;

	ApiError(int status, int code, String message) {
		super(message);
		this.status = status;
		this.code = code;
	}
}
