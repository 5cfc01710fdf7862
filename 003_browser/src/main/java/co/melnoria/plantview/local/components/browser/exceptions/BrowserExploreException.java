/*
 * Unchecked exception that the browser launchers throw when starting an external process fails,
 * keeping the original cause where one is given.
 */
package co.melnoria.plantview.local.components.browser.exceptions;

public class BrowserExploreException extends RuntimeException {

	public BrowserExploreException(String message) {
		super(message);
	}

	public BrowserExploreException(Throwable cause) {
		super(cause);
	}

	public BrowserExploreException(String message, Throwable cause) {
		super(message, cause);
	}

	
}
