/*
 * Dispatches sign-in failures by the exact class name of the exception to a mapped
 * ExceptionFailureHandler, falling back to SimpleUrlAuthenticationFailureHandler.
 * SimpleExceptionFailureHandler is a built-in handler for mapping;
 * RegistrationNotConfirmedFailureHandler is another implementation of the same interface.
 */
package co.melnoria.plantview.local.security;

import java.io.IOException;
import java.util.HashMap;
import java.util.Map;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.HttpSession;

import org.springframework.security.core.AuthenticationException;
import org.springframework.security.web.DefaultRedirectStrategy;
import org.springframework.security.web.WebAttributes;
import org.springframework.security.web.authentication.SimpleUrlAuthenticationFailureHandler;

/**
 * Hands an authentication failure to the handler mapped to the exception's class name; failures
 * not in the map go to the default failure URL.
 */
public class ExceptionMappingAuthenticationFailureHandler extends SimpleUrlAuthenticationFailureHandler {

	/**
	 * A mapped handler must write the whole response itself, usually as a redirect.
	 */
	public interface ExceptionFailureHandler {
		void onAuthenticationFailure(HttpServletRequest request, HttpServletResponse response,
				AuthenticationException exception) throws IOException, ServletException;
	}

	/** Keeps the exception in the session for the login page and redirects to a context URL. */
	public static class SimpleExceptionFailureHandler implements ExceptionFailureHandler {

		private final String failureUrl;

		public SimpleExceptionFailureHandler(String failureUrl) {
			this.failureUrl = failureUrl;
		}

		@Override
		public void onAuthenticationFailure(HttpServletRequest request, HttpServletResponse response,
				AuthenticationException exception) throws IOException, ServletException {
			// getSession() creates a session when none exists, unlike the access-denied
			// counterpart, so the exception is always stored.
			HttpSession session = request.getSession();
			session.setAttribute(WebAttributes.AUTHENTICATION_EXCEPTION, exception);
			// DefaultRedirectStrategy prefixes a relative failure URL with the context path.
			new DefaultRedirectStrategy().sendRedirect(request, response, failureUrl);
		}
	}

	/**
	 * Keys are fully qualified class names, matched exactly; subclasses are not covered by their
	 * parent's entry.
	 */
	private Map<String, ExceptionFailureHandler> exceptionMappings = new HashMap<>();

	public void setExceptionMappings(Map<String, ExceptionFailureHandler> exceptionMappings) {
		this.exceptionMappings = exceptionMappings;
	}

	@Override
	public void onAuthenticationFailure(HttpServletRequest request, HttpServletResponse response,
			AuthenticationException exception) throws IOException, ServletException {
		// Example: an entry for
		// org.springframework.security.authentication.BadCredentialsException handles only that
		// class; a subclass thrown instead goes to super.
		ExceptionFailureHandler handler = exceptionMappings.get(exception.getClass().getName());
		if (handler != null) {
			handler.onAuthenticationFailure(request, response, exception);
		} else {
			// The inherited handler redirects to its default failure URL, or sends 401 when no URL
			// is set.
			super.onAuthenticationFailure(request, response, exception);
		}
	}

}
