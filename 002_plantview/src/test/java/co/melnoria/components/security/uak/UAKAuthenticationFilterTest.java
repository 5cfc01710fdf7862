/*
 * Tests UAKAuthenticationFilter by overriding its authenticate hook to record every key it
 * receives and to accept only one fixed value, for which it returns a bot authentication. Each
 * test posts to a web-events path with the key in the provider's header and then checks the
 * security context. Together they show that an accepted key authenticates and a refused key is
 * checked once but leaves no authentication. A missing or blank header is never checked, and the
 * filter chain always continues.
 */
package co.melnoria.components.security.uak;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;

import co.melnoria.components.webhooks.events.UAKWebEventsProvider;

import java.util.ArrayList;
import java.util.List;
import java.util.Optional;

import org.junit.After;
import org.junit.Test;
import org.springframework.mock.web.MockFilterChain;
import org.springframework.mock.web.MockHttpServletRequest;
import org.springframework.mock.web.MockHttpServletResponse;
import org.springframework.security.authentication.TestingAuthenticationToken;
import org.springframework.security.core.Authentication;
import org.springframework.security.core.context.SecurityContextHolder;

public class UAKAuthenticationFilterTest {

	private final List<String> checkedKeys = new ArrayList<>();

	/**
	 * The anonymous subclass replaces only authenticate, so header reading and chain handling
	 * still come from the filter.
	 */
	private final UAKAuthenticationFilter filter = new UAKAuthenticationFilter(new UAKWebEventsProvider()) {
		@Override
		protected Optional<Authentication> authenticate(String uak) {
			checkedKeys.add(uak);
			// Optional.empty stands for a refused key, and the filter then sets no authentication.
			return "app-key".equals(uak) ? Optional.of(new TestingAuthenticationToken("bot", null, "ROLE_BOT")) : Optional.empty();
		}
	};

	@After
	public void clearContext() {
		SecurityContextHolder.clearContext();
	}

	private MockFilterChain post(String uak) throws Exception {
		MockHttpServletRequest request = new MockHttpServletRequest("POST", "/web-events/project");
		if (uak != null) {
			request.addHeader(UAKWebEventsProvider.HEADER, uak);
		}
		MockFilterChain chain = new MockFilterChain();
		filter.doFilter(request, new MockHttpServletResponse(), chain);
		// Every call asserts that the chain was reached, so neither a refused nor a missing key
		// stops the request in this filter.
		assertNotNull("the chain always continues", chain.getRequest());
		return chain;
	}

	@Test
	public void acceptedKeyAuthenticatesTheRequest() throws Exception {
		post("app-key");

		assertEquals("bot", SecurityContextHolder.getContext().getAuthentication().getName());
	}

	@Test
	public void refusedKeyLeavesTheRequestUnauthenticated() throws Exception {
		post("wrong-key");

		assertEquals(1, checkedKeys.size());
		assertNull(SecurityContextHolder.getContext().getAuthentication());
	}

	@Test
	public void missingKeyIsNotChecked() throws Exception {
		// Both an absent header and a header of spaces count as missing, so neither reaches
		// authenticate.
		post(null);
		post("  ");

		assertEquals(0, checkedKeys.size());
		assertNull(SecurityContextHolder.getContext().getAuthentication());
	}

}
