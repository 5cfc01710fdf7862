/*
 * An unchecked exception for XML parse and lookup failures. Its cause is null when no underlying
 * exception exists.
 */
package co.melnoria.components.xparser;

public class ParserException extends RuntimeException {

	private static final long serialVersionUID = 1L;

	public ParserException(String message, Throwable cause) {
		super(message, cause);
	}
}
