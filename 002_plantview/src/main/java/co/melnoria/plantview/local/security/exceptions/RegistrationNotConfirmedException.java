/*
 * Marks an authentication failure that also carries an xreg value. The value is set once in the
 * constructor and read back through getXreg.
 */
package co.melnoria.plantview.local.security.exceptions;

import org.springframework.security.core.AuthenticationException;

public class RegistrationNotConfirmedException extends AuthenticationException {

	private String xreg;
	
	/**
	 * @return the xreg
	 */
	public String getXreg() {
		return xreg;
	}

	public RegistrationNotConfirmedException(String message, String xreg) {
		super(message);
		this.xreg = xreg;
	}

}
