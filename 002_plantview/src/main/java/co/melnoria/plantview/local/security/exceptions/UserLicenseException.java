/*
 * The common authentication failure type for license problems; both the expired and the not-found
 * exceptions extend it.
 */
package co.melnoria.plantview.local.security.exceptions;

import org.springframework.security.core.AuthenticationException;

public class UserLicenseException extends AuthenticationException {

	public UserLicenseException(String message) {
		super(message);
	}

}
