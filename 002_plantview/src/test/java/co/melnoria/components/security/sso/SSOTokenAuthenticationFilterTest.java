/*
 * Tests SSOTokenAuthenticationFilter with a real SSOTokenProvider for the /auth/sso path. A stub
 * authentication manager records each token it is asked about and grants ROLE_READER, and a
 * failure handler records each exception. Requests carry context path /app, so the provider
 * matches on the servlet path alone. The tests cover three cases: a token signs in once and is
 * refused when reused; an unknown token is refused before the manager is asked; on other paths the
 * request passes down the chain and the token stays unspent.
 */
package co.melnoria.components.security.sso;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import co.melnoria.components.security.sso.AbstractSSOTokenAjaxController.Auth;

import java.util.ArrayList;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.springframework.mock.web.MockFilterChain;
import org.springframework.mock.web.MockHttpServletRequest;
import org.springframework.mock.web.MockHttpServletResponse;
import org.springframework.security.authentication.BadCredentialsException;
import org.springframework.security.authentication.UsernamePasswordAuthenticationToken;
import org.springframework.security.core.AuthenticationException;
import org.springframework.security.core.authority.AuthorityUtils;
import org.springframework.security.core.context.SecurityContextHolder;

public class SSOTokenAuthenticationFilterTest {

	/**
	 * The filter and the tests share one provider, so tokens the tests create are the ones the
	 * filter can redeem.
	 */
	private final SSOTokenProvider provider = new SSOTokenProvider("/auth/sso");
	private final List<UsernamePasswordAuthenticationToken> attempts = new ArrayList<>();
	private final List<AuthenticationException> failures = new ArrayList<>();
	private SSOTokenAuthenticationFilter filter;

	@Before
	public void setUp() {
		filter = new SSOTokenAuthenticationFilter();
		filter.setSSOTokenProvider(provider);
		// Grants every attempt it sees. The test checks what reached the manager, not whether the
		// password was right.
		filter.setAuthenticationManager(authentication -> {
			UsernamePasswordAuthenticationToken token = (UsernamePasswordAuthenticationToken) authentication;
			attempts.add(token);
			return new UsernamePasswordAuthenticationToken(token.getPrincipal(), null, AuthorityUtils.createAuthorityList("ROLE_READER"));
		});
		filter.setAuthenticationFailureHandler((request, response, exception) -> failures.add(exception));
	}

	@After
	public void clearContext() {
		// SecurityContextHolder is thread-bound by default, so each test clears it to keep one
		// test's login from leaking into the next.
		SecurityContextHolder.clearContext();
	}

	private MockHttpServletRequest request(String path, String token) {
		// The URI includes the context path while the servlet path holds the route alone, as a
		// container splits a request under /app.
		MockHttpServletRequest request = new MockHttpServletRequest("GET", "/app" + path);
		request.setContextPath("/app");
		request.setServletPath(path);
		if (token != null) {
			request.setParameter("token", token);
		}
		return request;
	}

	@Test
	public void tokenSignsInOnceWithTheIssuedCredentials() throws Exception {
		// The token is issued for a username and password that the filter later hands to the
		// manager.
		String token = provider.createToken(Auth.of("alice", "secret"));

		filter.doFilter(request("/auth/sso", token), new MockHttpServletResponse(), new MockFilterChain());

		// The manager received the username and password stored with the token, not the token
		// string itself.
		assertEquals(1, attempts.size());
		assertEquals("alice", attempts.get(0).getPrincipal());
		assertEquals("secret", attempts.get(0).getCredentials());
		assertEquals("alice", SecurityContextHolder.getContext().getAuthentication().getName());

		SecurityContextHolder.clearContext();
		// The same token is sent again after clearing the context. The manager is not called a
		// second time and the failure handler gets a BadCredentialsException, so a token is good
		// for one sign-on.
		filter.doFilter(request("/auth/sso", token), new MockHttpServletResponse(), new MockFilterChain());

		assertEquals(1, attempts.size());
		assertEquals(1, failures.size());
		assertTrue(failures.get(0) instanceof BadCredentialsException);
		assertNull(SecurityContextHolder.getContext().getAuthentication());
	}

	@Test
	public void unknownTokenIsRefusedWithoutAskingTheManager() throws Exception {
		// A token exists in the provider, so the refusal comes from the unknown value and not from
		// an empty store.
		provider.createToken(Auth.of("alice", "secret"));

		filter.doFilter(request("/auth/sso", "forged"), new MockHttpServletResponse(), new MockFilterChain());

		assertTrue(attempts.isEmpty());
		assertEquals(1, failures.size());
	}

	@Test
	public void onlyTheSignOnPathWithATokenIsASignOnRequest() throws Exception {
		String token = provider.createToken(Auth.of("alice", "secret"));

		// canProvide needs both the sign-on path and a token parameter, and either one alone is
		// not enough.
		assertTrue(provider.canProvide(request("/auth/sso", token)));
		assertFalse(provider.canProvide(request("/auth/sso", null)));
		assertFalse(provider.canProvide(request("/projects/list_owned", token)));

		MockFilterChain chain = new MockFilterChain();
		// On another path the filter passes the request on without asking the manager.
		filter.doFilter(request("/projects/list_owned", token), new MockHttpServletResponse(), chain);
		assertTrue(attempts.isEmpty());
		assertTrue(chain.getRequest() != null);
		// redeem still succeeds here, which shows that the earlier request did not consume the
		// token.
		assertTrue(provider.redeem(token).isPresent());
	}

}
