/*
 * Extends IndexOutOfBoundsException with only a message, so code that catches the JDK type also
 * catches this one.
 */
package co.melnoria.e57.exception;

/**
 * A grid position outside the scan.
 */
public class E57IndexOutOfBoundsException extends IndexOutOfBoundsException {

	private static final long serialVersionUID = 1L;

	public E57IndexOutOfBoundsException(String message) {
		super(message);
	}
}
