/*
 * Checks, through the shared MockMvc setup, that the health endpoint answers, that the login page
 * renders its view with a mockUuid model value and shows a loginMessage for each flag the security
 * redirects carry, and that an anonymous session reaches the owned-project list.
 */
package co.melnoria.plantview.web;

import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.get;
import static org.springframework.test.web.servlet.result.MockMvcResultMatchers.model;
import static org.springframework.test.web.servlet.result.MockMvcResultMatchers.status;
import static org.springframework.test.web.servlet.result.MockMvcResultMatchers.view;

import org.junit.Test;
import org.springframework.mock.web.MockHttpSession;

public class HealthAndLoginTest extends WebAppTestSupport {

	@Test
	public void healthAnswersAndLoginShowsItsView() throws Exception {
		mvc.perform(get("/health")).andExpect(status().isOk());
		mvc.perform(get("/login")).andExpect(status().isOk()).andExpect(view().name("login"))
				.andExpect(model().attributeExists("mockUuid"));
	}

	@Test
	public void loginShowsTheMessageOfEachValuelessFlagTheSecuritySendsTo() throws Exception {
		// Each flag is sent with an empty value, as in /login?expired, so the page has to react to
		// the parameter being present at all.
		for (String flag : new String[] { "loggedOut", "expired", "invalidToken" }) {
			mvc.perform(get("/login").param(flag, "")).andExpect(model().attributeExists("loginMessage"));
		}
	}

	@Test
	public void anonymousSignInReachesTheProjectList() throws Exception {
		MockHttpSession session = anonymousSession();
		mvc.perform(get("/projects/list_owned").session(session)).andExpect(status().isOk()).andExpect(view().name("project_owned"))
				.andExpect(model().attributeExists("projectsMerged"));
	}
}
