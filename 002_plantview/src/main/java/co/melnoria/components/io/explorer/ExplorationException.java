/*
 * Checked failure of FileEntryExplorer: the given path is not a directory, or it cannot be listed.
 */
package co.melnoria.components.io.explorer;

public class ExplorationException extends Exception {

	private static final long serialVersionUID = 1L;

	public ExplorationException(String message) {
		super(message);
	}

	public ExplorationException(String message, Throwable cause) {
		super(message, cause);
	}
}
