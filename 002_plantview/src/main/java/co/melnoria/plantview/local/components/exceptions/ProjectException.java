/*
 * Unchecked base exception for project operations; each constructor passes its message and cause
 * straight to RuntimeException, so callers need not declare it.
 */
package co.melnoria.plantview.local.components.exceptions;

public class ProjectException extends RuntimeException {

	private static final long serialVersionUID = 1L;

	public ProjectException() {
		super();
	}

	public ProjectException(String msg) {
		super(msg);
	}

	public ProjectException(Throwable t) {
		super(t);
	}

	public ProjectException(String msg, Throwable t) {
		super(msg, t);
	}
}
