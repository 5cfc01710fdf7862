/*
 * Narrows DownloadAllException to failures raised while processing a run. It adds no state and
 * forwards every constructor to its parent, so a handler that catches DownloadAllException also
 * catches this.
 */
package co.melnoria.plantview.local.components.downloadall.exceptions;

public class DownloadAllProcessorException extends DownloadAllException {

	public DownloadAllProcessorException() {
		super();
	}

	public DownloadAllProcessorException(String message) {
		super(message);
	}

	public DownloadAllProcessorException(Throwable cause) {
		super(cause);
	}

	public DownloadAllProcessorException(String message, Throwable cause) {
		super(message, cause);
	}

	public DownloadAllProcessorException(String message, Throwable cause, boolean enableSuppression,
			boolean writableStackTrace) {
		super(message, cause, enableSuppression, writableStackTrace);
	}

}
