/*
 * The license failure for a license that cannot be found; it only passes its message up.
 */
package co.melnoria.plantview.local.security.exceptions;

public class UserLicenseNotFoundException extends UserLicenseException {

	public UserLicenseNotFoundException(String message) {
		super(message);
	}

}
