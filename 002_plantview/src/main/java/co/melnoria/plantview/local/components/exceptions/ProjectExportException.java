/*
 * Project failure raised during export; it always takes a message, may wrap a cause, and can be
 * caught as ProjectException.
 */
package co.melnoria.plantview.local.components.exceptions;

public class ProjectExportException extends ProjectException {

	private static final long serialVersionUID = 1L;

	public ProjectExportException(String msg) {
		super(msg);
	}

	public ProjectExportException(String msg, Throwable t) {
		super(msg, t);
	}
}
