/*
 * Exercises sign-in through /auth/login and /auth/sso with identities stored by
 * StoredIdentityTestSupport. A regular sign-in ends at the licence-not-found page and a wrong
 * password at the error page. The anonymous sign-in needs the mockUuid issued by the login page
 * and an unchanged remote address. Sign-out, a newer sign-in and CSRF failures each end at the
 * login page with their flag. A later synchronization replaces the stored identity and its roles,
 * and an SSO token works only once. Failures are checked through the exception Spring Security
 * leaves in the session.
 */
package co.melnoria.plantview.web;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.springframework.security.test.web.servlet.request.SecurityMockMvcRequestPostProcessors.csrf;
import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.get;
import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.post;
import static org.springframework.test.web.servlet.result.MockMvcResultMatchers.content;
import static org.springframework.test.web.servlet.result.MockMvcResultMatchers.redirectedUrl;
import static org.hamcrest.CoreMatchers.containsString;
import static org.springframework.test.web.servlet.result.MockMvcResultMatchers.status;

import co.melnoria.plantview.local.components.domain.Identity;
import co.melnoria.plantview.local.i18n.LocalMessages;
import co.melnoria.plantview.local.security.exceptions.UserLicenseNotFoundException;

import com.fasterxml.jackson.databind.ObjectMapper;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import javax.servlet.http.HttpSession;

import org.junit.Test;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.mock.web.MockHttpSession;
import org.springframework.security.authentication.BadCredentialsException;
import org.springframework.security.web.WebAttributes;
import org.springframework.web.util.UriComponentsBuilder;

/** Regular sign-in and sign-out, the anonymous sign-in gate and the single sign-on token. */
public class SignInJobsTest extends StoredIdentityTestSupport {

	@Autowired
	private LocalMessages messages;

	private MockHttpSession signIn(String username, String password, String expectedUrl) throws Exception {
		// Each attempt gets a fresh session, so the exception attribute read afterwards belongs to
		// that attempt alone.
		MockHttpSession session = new MockHttpSession(wac.getServletContext());
		mvc.perform(post("/auth/login").session(session).param("username", username).param("password", password).with(csrf()))
				.andExpect(redirectedUrl(expectedUrl));
		return session;
	}

	private static Exception lastException(HttpSession session) {
		return (Exception) session.getAttribute(WebAttributes.AUTHENTICATION_EXCEPTION);
	}

	@Test
	public void regularSignInEndsAtTheLicenceMessageOfTheCentralServer() throws Exception {
		// The redirect carries license=notFound. The session holds a UserLicenseNotFoundException
		// whose text is the catalogue message for 401103, and no security context was saved.
		MockHttpSession session = signIn("user@example.com", "secret", "/login?license=notFound");
		assertTrue(lastException(session) instanceof UserLicenseNotFoundException);
		assertEquals(messages.messageByCode(401103), lastException(session).getMessage());
		assertNull(session.getAttribute("SPRING_SECURITY_CONTEXT"));

		// A wrong password redirects with error and leaves a BadCredentialsException carrying the
		// catalogue message for 401001.
		session = signIn("user@example.com", "wrong", "/login?error");
		assertTrue(lastException(session) instanceof BadCredentialsException);
		assertEquals(messages.messageByCode(401001), lastException(session).getMessage());
	}

	@Test
	public void anonymousSignInNeedsTheIssuedTokenAndALocalClient() throws Exception {
		MockHttpSession session = new MockHttpSession(wac.getServletContext());
		// The mockUuid comes from the model of a GET /login made with this same session, which
		// both sign-in posts below reuse.
		String mockUuid = (String) mvc.perform(get("/login").session(session)).andReturn().getModelAndView().getModel().get("mockUuid");
		// Prefixing x makes the token differ from the issued one, so the sign-in is refused.
		mvc.perform(post("/auth/login").session(session).param("mockUuid", "x" + mockUuid).with(csrf()))
				.andExpect(redirectedUrl("/login?error"));
		// The issued token with the request's remote address changed is still refused, and the
		// session's exception carries the online-mode-not-available message.
		mvc.perform(post("/auth/login").session(session).param("mockUuid", mockUuid).with(csrf()).with(r -> {
			r.setRemoteAddr("192.0.2.10");
			return r;
		})).andExpect(redirectedUrl("/login?error"));
		assertEquals(messages.securityOnlineModeNotAvailable(), lastException(session).getMessage());
	}

	@Test
	public void signOutEndsTheSession() throws Exception {
		MockHttpSession session = anonymousSession();
		// Logout redirects with the loggedOut flag and invalidates the session. A later request
		// with no session is sent to the absolute login URL.
		mvc.perform(post("/auth/logout").session(session).with(csrf())).andExpect(redirectedUrl("/login?loggedOut"));
		assertTrue(session.isInvalid());
		mvc.perform(get("/projects/list_owned")).andExpect(status().is3xxRedirection())
				.andExpect(redirectedUrl("http://localhost/login"));
	}

	@Test
	public void aNewSignInExpiresTheOlderSessionOfTheSameUser() throws Exception {
		MockHttpSession first = anonymousSession();
		// Both sessions are anonymous sign-ins of the same user. After the second one is used, a
		// request with the first is redirected with the expired flag.
		MockHttpSession second = anonymousSession();
		mvc.perform(get("/projects/list_owned").session(second)).andExpect(status().isOk());
		mvc.perform(get("/projects/list_owned").session(first)).andExpect(redirectedUrl("/login?expired"));
	}

	@Test
	public void csrfFailuresEndAtTheLoginPage() throws Exception {
		// An invalid CSRF token on a signed-in session ends at invalidToken. The same post with no
		// session and no token ends at expired instead.
		mvc.perform(post("/ajax/controller/settings").param("minimalUi", "1").session(anonymousSession()).with(csrf().useInvalidToken()))
				.andExpect(redirectedUrl("/login?invalidToken"));
		mvc.perform(post("/ajax/controller/settings").param("minimalUi", "1")).andExpect(redirectedUrl("/login?expired"));
	}

	@Test
	public void aLaterSynchronizationReplacesTheStoredIdentityAndItsRoles() throws Exception {
		// The stored identity is changed in three ways and synchronized again: new password,
		// expired company and a different role list. The copy read back by username must show all
		// three; the roles are compared as sets, so their order does not matter.
		Identity identity = storeIdentity("first", false, "ROLE_READER", "ROLE_SHOW_CONTROLS");
		identity.setPassword(securityEncoder.encode("second"));
		identity.setCompanyExpired(true);
		identity.setAuthorities(new ArrayList<>(List.of("ROLE_READER", "ROLE_PROJECT_SCAN_MODULE")));
		identityService.synchronizeIdentity(identity);
		Identity stored = identityService.selectIdentityByUsername(identity.getUsername());
		assertEquals(Set.of("ROLE_READER", "ROLE_PROJECT_SCAN_MODULE"), new HashSet<>(stored.getAuthorities()));
		assertTrue(stored.isCompanyExpired());
		assertTrue(securityEncoder.matches("second", stored.getPassword()));
	}

	@Test
	public void ssoTokenSignsInOnceThroughTheSameProvider() throws Exception {
		Identity identity = storeIdentity("sso-secret", false, "ROLE_READER");
		// The answer's response field is a URL, and UriComponentsBuilder takes the token from its
		// query parameters.
		String body = mvc.perform(post("/ajax/controller/sso/token").with(signedIn(identity)).with(csrf()))
				.andExpect(status().isOk()).andReturn().getResponse().getContentAsString();
		String url = new ObjectMapper().readTree(body).get("response").asText();
		String token = UriComponentsBuilder.fromUriString(url).build().getQueryParams().getFirst("token");
		assertTrue(url.contains("/auth/sso?token="));

		// the stored credentials go to the central server, which does not know this account
		MockHttpSession session = new MockHttpSession(wac.getServletContext());
		// The first use of the token is accepted and the stored credentials are checked, but the
		// sign-in fails with the 401001 message.
		mvc.perform(get("/auth/sso").param("token", token).session(session)).andExpect(redirectedUrl("/login?error"));
		assertEquals(messages.messageByCode(401001), lastException(session).getMessage());

		session = new MockHttpSession(wac.getServletContext());
		// A second use of the same token is refused with its own message, so a token is spent by
		// its first attempt even when that attempt fails.
		mvc.perform(get("/auth/sso").param("token", token).session(session)).andExpect(redirectedUrl("/login?error"));
		assertEquals("Invalid or expired sign-on token", lastException(session).getMessage());
	}

	/** An account the central server hands out without any role is stored and synchronized again, and gets its sign-on URL. */
	@Test
	public void anIdentityWithoutRolesIsStoredAndGetsItsSignOnUrl() throws Exception {
		Identity identity = storeIdentity("secret", false);
		assertTrue(identity.getAuthorities().isEmpty());
		// Synchronizing again with an empty role list must still work, and the sign-on request
		// must answer with code 0.
		identityService.synchronizeIdentity(identity);
		mvc.perform(post("/ajax/controller/sso/token").with(signedIn(identity)).with(csrf()))
				.andExpect(content().string(containsString("\"code\":0")));
	}
}
