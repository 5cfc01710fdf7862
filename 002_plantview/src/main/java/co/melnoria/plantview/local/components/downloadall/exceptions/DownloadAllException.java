/*
 * Unchecked root exception for the download-all component, so callers need not declare it. Each
 * constructor passes its arguments unchanged to the matching RuntimeException constructor.
 */
package co.melnoria.plantview.local.components.downloadall.exceptions;

public class DownloadAllException extends RuntimeException {

	public DownloadAllException() {
		super();
	}

	public DownloadAllException(String message) {
		super(message);
	}

	public DownloadAllException(Throwable cause) {
		super(cause);
	}

	public DownloadAllException(String message, Throwable cause) {
		super(message, cause);
	}

	public DownloadAllException(String message, Throwable cause, boolean enableSuppression,
			boolean writableStackTrace) {
		super(message, cause, enableSuppression, writableStackTrace);
	}

}
