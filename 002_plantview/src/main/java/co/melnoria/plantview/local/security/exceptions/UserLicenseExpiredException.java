/*
 * The license failure for an expired license; it only passes its message up.
 */
package co.melnoria.plantview.local.security.exceptions;

public class UserLicenseExpiredException extends UserLicenseException {

	public UserLicenseExpiredException(String message) {
		super(message);
	}

}
