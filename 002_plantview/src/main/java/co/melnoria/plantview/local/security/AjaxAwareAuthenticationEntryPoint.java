/*
 * A Spring Security entry point that chooses the response by the kind of request. Normal requests
 * take the inherited redirect to the login URL. Requests flagged as XMLHttpRequest get status 401,
 * and the ajax login view is rendered through a server-side forward.
 */
package co.melnoria.plantview.local.security;

import java.io.IOException;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.springframework.security.core.AuthenticationException;
import org.springframework.security.web.authentication.LoginUrlAuthenticationEntryPoint;

/**
 * Pages without a session are redirected to the login page. An ajax call (X-Requested-With:
 * XMLHttpRequest) whose session has ended gets HTTP 401 with the modal login view as body: it is
 * forwarded, not redirected, so the 401 status reaches the caller.
 */
public class AjaxAwareAuthenticationEntryPoint extends LoginUrlAuthenticationEntryPoint {

	/**
	 * Path used by the request dispatcher for ajax requests, so it must be a path inside this
	 * application.
	 */
	private final String ajaxLoginFormUrl;

	public AjaxAwareAuthenticationEntryPoint(String loginFormUrl, String ajaxLoginFormUrl) {
		super(loginFormUrl);
		this.ajaxLoginFormUrl = ajaxLoginFormUrl;
	}

	@Override
	public void commence(HttpServletRequest request, HttpServletResponse response, AuthenticationException authException)
			throws IOException, ServletException {
		if (isAjax(request)) {
			// The status is set before forwarding so that the forwarded view is written with 401
			// and not the default 200.
			response.setStatus(HttpServletResponse.SC_UNAUTHORIZED);
			request.getRequestDispatcher(ajaxLoginFormUrl).forward(request, response);
		} else {
			super.commence(request, response, authException);
		}
	}

	protected boolean isAjax(HttpServletRequest request) {
		// An exact, case-sensitive match on the header value; a missing header gives false.
		return "XMLHttpRequest".equals(request.getHeader("X-Requested-With"));
	}

}
