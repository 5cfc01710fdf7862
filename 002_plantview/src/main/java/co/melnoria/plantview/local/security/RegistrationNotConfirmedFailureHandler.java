/*
 * An ExceptionFailureHandler, meant to be mapped in ExceptionMappingAuthenticationFailureHandler,
 * that answers a failure with a redirect to a fixed absolute URL. It adds the xreg query parameter
 * when the exception carries one.
 */
package co.melnoria.plantview.local.security;

import co.melnoria.plantview.local.security.exceptions.RegistrationNotConfirmedException;

import java.io.IOException;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.springframework.security.core.AuthenticationException;
import org.springframework.web.util.UriComponentsBuilder;

/**
 * A sign-in refused because the registration is not confirmed sends the browser to the central
 * server's page that restarts the confirmation, with the registration reference (X-Reg) it gave.
 */
public class RegistrationNotConfirmedFailureHandler implements ExceptionMappingAuthenticationFailureHandler.ExceptionFailureHandler {

	public static final String XREG_PARAMETER = "xreg";

	private final String confirmationUrl;

	public RegistrationNotConfirmedFailureHandler(String confirmationUrl) {
		this.confirmationUrl = confirmationUrl;
	}

	@Override
	public void onAuthenticationFailure(HttpServletRequest request, HttpServletResponse response,
			AuthenticationException exception) throws IOException {
		// fromHttpUrl accepts only an absolute http or https URL and throws
		// IllegalArgumentException otherwise; a new builder is made per request, so the stored URL
		// is never changed.
		UriComponentsBuilder url = UriComponentsBuilder.fromHttpUrl(confirmationUrl);
		// Any other exception type, or a null xreg, redirects to the bare URL.
		if (exception instanceof RegistrationNotConfirmedException
				&& ((RegistrationNotConfirmedException) exception).getXreg() != null) {
			url.queryParam(XREG_PARAMETER, ((RegistrationNotConfirmedException) exception).getXreg());
		}
		// encode() percent-encodes the parameter value; sendRedirect is called directly, so,
		// unlike DefaultRedirectStrategy, no context path is added.
		response.sendRedirect(url.build().encode().toUriString());
	}

}
