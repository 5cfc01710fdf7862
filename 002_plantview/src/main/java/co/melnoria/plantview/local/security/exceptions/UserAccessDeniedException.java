/*
 * Marks an authentication failure that carries only a message, as a Spring Security
 * AuthenticationException.
 */
package co.melnoria.plantview.local.security.exceptions;

import org.springframework.security.core.AuthenticationException;

public class UserAccessDeniedException extends AuthenticationException{

	public UserAccessDeniedException(String msg) {
		super(msg);
	}
	
}
