/*
 * Dispatches access denials by the exact class name of the exception. A map lookup picks a
 * handler; when none is found, the inherited AccessDeniedHandlerImpl behaviour runs.
 * SimpleAccessFailureHandler is the built-in handler for mapping: it records the exception only in
 * an existing session and then redirects.
 */
package co.melnoria.plantview.local.security;

import java.io.IOException;
import java.util.HashMap;
import java.util.Map;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.HttpSession;

import org.springframework.security.access.AccessDeniedException;
import org.springframework.security.web.DefaultRedirectStrategy;
import org.springframework.security.web.WebAttributes;
import org.springframework.security.web.access.AccessDeniedHandlerImpl;

/**
 * Hands an access denial to the handler mapped to the exception's class name; denials not in the
 * map are forwarded to the error page with HTTP 403.
 */
public class ExceptionMappingAccessDeniedHandler extends AccessDeniedHandlerImpl {

	/**
	 * Implemented by mapped handlers, each of which must write the whole response itself.
	 */
	public interface AccessDeniedFailureHandler {
		void handle(HttpServletRequest request, HttpServletResponse response, AccessDeniedException exception)
				throws IOException, ServletException;
	}

	/** Keeps the exception in an existing session for the login page and redirects to a context URL. */
	public static class SimpleAccessFailureHandler implements AccessDeniedFailureHandler {

		private final String failureUrl;

		public SimpleAccessFailureHandler(String failureUrl) {
			this.failureUrl = failureUrl;
		}

		@Override
		public void handle(HttpServletRequest request, HttpServletResponse response, AccessDeniedException exception)
				throws IOException, ServletException {
			// getSession(false) means a denial never creates a session; when there is none, the
			// exception is dropped and only the redirect happens.
			HttpSession session = request.getSession(false);
			if (session != null) {
				session.setAttribute(WebAttributes.ACCESS_DENIED_403, exception);
			}
			// DefaultRedirectStrategy prefixes a relative URL with the context path before
			// redirecting.
			new DefaultRedirectStrategy().sendRedirect(request, response, failureUrl);
		}
	}

	/**
	 * Keys are fully qualified class names; a subclass of a mapped exception does not match and
	 * falls to the default.
	 */
	private Map<String, AccessDeniedFailureHandler> exceptionMappings = new HashMap<>();

	/**
	 * Replaces the whole map; it is not merged with earlier entries.
	 */
	public void setExceptionMappings(Map<String, AccessDeniedFailureHandler> exceptionMappings) {
		this.exceptionMappings = exceptionMappings;
	}

	@Override
	public void handle(HttpServletRequest request, HttpServletResponse response, AccessDeniedException exception)
			throws IOException, ServletException {
		// Example: an entry under org.springframework.security.web.csrf.InvalidCsrfTokenException
		// applies to that exact class only, not to its parent AccessDeniedException.
		AccessDeniedFailureHandler handler = exceptionMappings.get(exception.getClass().getName());
		if (handler != null) {
			handler.handle(request, response, exception);
		} else {
			super.handle(request, response, exception);
		}
	}

}
