/*
 * Marks an authentication failure that carries only a message, as a Spring Security
 * AuthenticationException.
 */
package co.melnoria.plantview.local.security.exceptions;

import org.springframework.security.core.AuthenticationException;

public class AccountMismatchException extends AuthenticationException {

	public AccountMismatchException(String message) {
		super(message);
	}

}
