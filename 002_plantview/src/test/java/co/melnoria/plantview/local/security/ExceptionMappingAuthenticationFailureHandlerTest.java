/*
 * Checks the authentication failure handler and the access denied handler that
 * WebSecurityConfiguration builds, by calling the bean methods directly on a plain instance. Each
 * case sends one exception through a mock request and response and reads the redirect, forward or
 * status back. RestServiceConfig is a dynamic proxy that answers only `targetURLPath`, so the one
 * absolute redirect in the tests can be predicted.
 */
package co.melnoria.plantview.local.security;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;

import co.melnoria.plantview.api.client.session.ClientSessionException;
import co.melnoria.plantview.config.api.RestServiceConfig;
import co.melnoria.plantview.config.security.WebSecurityConfiguration;
import co.melnoria.plantview.local.security.exceptions.RegistrationNotConfirmedException;
import co.melnoria.plantview.local.security.exceptions.UserLicenseExpiredException;
import co.melnoria.plantview.local.security.exceptions.UserLicenseNotFoundException;

import java.lang.reflect.Proxy;

import org.junit.Test;
import org.springframework.mock.web.MockHttpServletRequest;
import org.springframework.mock.web.MockHttpServletResponse;
import org.springframework.security.access.AccessDeniedException;
import org.springframework.security.authentication.BadCredentialsException;
import org.springframework.security.authentication.CredentialsExpiredException;
import org.springframework.security.authentication.LockedException;
import org.springframework.security.core.AuthenticationException;
import org.springframework.security.web.WebAttributes;
import org.springframework.security.web.access.AccessDeniedHandler;
import org.springframework.security.web.authentication.AuthenticationFailureHandler;
import org.springframework.security.web.csrf.DefaultCsrfToken;
import org.springframework.security.web.csrf.InvalidCsrfTokenException;
import org.springframework.security.web.csrf.MissingCsrfTokenException;
import org.springframework.test.util.ReflectionTestUtils;

/** The redirects of the handlers that WebSecurityConfiguration builds, per exception. */
public class ExceptionMappingAuthenticationFailureHandlerTest {

	private final WebSecurityConfiguration configuration = new WebSecurityConfiguration();

	public ExceptionMappingAuthenticationFailureHandlerTest() {
		RestServiceConfig rest = (RestServiceConfig) Proxy.newProxyInstance(getClass().getClassLoader(),
				new Class<?>[] { RestServiceConfig.class },
				(proxy, method, args) -> "targetURLPath".equals(method.getName()) ? "https://central.test/ctx" + args[0] : null);
		ReflectionTestUtils.setField(configuration, "restServiceConfig", rest);
	}

	private MockHttpServletResponse fail(AuthenticationException exception, MockHttpServletRequest request) throws Exception {
		// A new handler is built for each call, so no state is carried between cases.
		AuthenticationFailureHandler handler = configuration.webAuthenticationFailureHandler();
		MockHttpServletResponse response = new MockHttpServletResponse();
		handler.onAuthenticationFailure(request, response, exception);
		return response;
	}

	private String redirectOf(AuthenticationException exception) throws Exception {
		return fail(exception, new MockHttpServletRequest("POST", "/auth/login")).getRedirectedUrl();
	}

	@Test
	public void eachAuthenticationExceptionGoesToItsLoginUrl() throws Exception {
		assertEquals("/login?accountlocked", redirectOf(new LockedException("x")));
		assertEquals("/login?passwordExpired", redirectOf(new CredentialsExpiredException("x")));
		assertEquals("/login?license=expired", redirectOf(new UserLicenseExpiredException("x")));
		assertEquals("/login?license=notFound", redirectOf(new UserLicenseNotFoundException("x")));
		assertEquals("/login?clientSession=force", redirectOf(new ClientSessionException("x")));
		assertEquals("/login?error", redirectOf(new BadCredentialsException("x")));
		// This is the only mapping that leaves the local /login page. It goes through the proxied
		// `targetURLPath` and carries the exception's registration value "R-1" as xreg.
		assertEquals("https://central.test/ctx/registration/restart-confirmation-client?xreg=R-1",
				redirectOf(new RegistrationNotConfirmedException("x", "R-1")));
	}

	@Test
	public void mappedFailureKeepsExceptionForLoginPage() throws Exception {
		MockHttpServletRequest request = new MockHttpServletRequest("POST", "/auth/login");
		UserLicenseExpiredException exception = new UserLicenseExpiredException("expired");
		fail(exception, request);
		// After a mapped redirect, the exception is kept in the session under the standard Spring
		// Security attribute so the login page can read it.
		assertSame(exception, request.getSession().getAttribute(WebAttributes.AUTHENTICATION_EXCEPTION));
	}

	@Test
	public void accessDeniedGoesToItsUrl() throws Exception {
		// The handler splits on exception type: an invalid CSRF token goes to "invalidToken" and a
		// missing one goes to "expired". Any other denial stays on the request as a 403 forward to
		// the error view.
		AccessDeniedHandler handler = configuration.webAccessDeniedHandler();
		DefaultCsrfToken token = new DefaultCsrfToken("X-CSRF-TOKEN", "_csrf", "t");

		MockHttpServletResponse response = new MockHttpServletResponse();
		handler.handle(new MockHttpServletRequest("POST", "/x"), response, new InvalidCsrfTokenException(token, "other"));
		assertEquals("/login?invalidToken", response.getRedirectedUrl());

		response = new MockHttpServletResponse();
		handler.handle(new MockHttpServletRequest("POST", "/x"), response, new MissingCsrfTokenException("t"));
		assertEquals("/login?expired", response.getRedirectedUrl());

		response = new MockHttpServletResponse();
		handler.handle(new MockHttpServletRequest("GET", "/x"), response, new AccessDeniedException("no"));
		assertEquals(403, response.getStatus());
		assertEquals("/errors/errorAccessDenied", response.getForwardedUrl());
	}

}
