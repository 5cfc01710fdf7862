/*
 * Checks that every listed error view answers at /errors/<name> for both GET and POST with no
 * signed-in session. Each must return 200, render through the default layout and send a PAGE_ERROR
 * header holding the full request URL. A second test checks that the player redirects an unknown
 * project to the project-not-found page. Both use the `mvc` set up by WebAppTestSupport.
 */
package co.melnoria.plantview.web;

import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.get;
import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.post;
import static org.springframework.test.web.servlet.result.MockMvcResultMatchers.forwardedUrl;
import static org.springframework.test.web.servlet.result.MockMvcResultMatchers.header;
import static org.springframework.test.web.servlet.result.MockMvcResultMatchers.redirectedUrl;
import static org.springframework.test.web.servlet.result.MockMvcResultMatchers.status;
import static org.springframework.test.web.servlet.result.MockMvcResultMatchers.view;

import java.util.List;

import org.junit.Test;
import org.springframework.test.web.servlet.request.MockHttpServletRequestBuilder;

/** The error views answer for their URLs, outside the sign-in; unknown projects end at theirs. */
public class ErrorPagesTest extends WebAppTestSupport {

	private static final String[] VIEWS = { "error", "error404", "error500", "errorNetwork", "errorAccessDenied",
			"errorDataAccess", "errorShareOut", "errorNotAvailableOnline", "errorProjectNotFound",
			"errorBucketElementNotFound", "errorProjectListUnavailable" };

	@Test
	public void eachErrorViewAnswersForItsUrlWithoutSignIn() throws Exception {
		for (String name : VIEWS) {
			// GET and POST must behave the same, so each view is requested both ways.
			for (MockHttpServletRequestBuilder request : List.of(get("/errors/" + name), post("/errors/" + name))) {
				mvc.perform(request).andExpect(status().isOk()).andExpect(view().name(name))
						.andExpect(forwardedUrl("/WEB-INF/layouts/default.jsp"))
						.andExpect(header().string("PAGE_ERROR", "http://localhost/errors/" + name));
			}
		}
	}

	@Test
	public void unknownProjectEndsAtTheProjectNotFoundPage() throws Exception {
		// Even with an anonymous session, an unknown project id is redirected rather than refused
		// by the sign-in.
		mvc.perform(get("/player/no-such-project").session(anonymousSession()))
				.andExpect(redirectedUrl("/errors/errorProjectNotFound"));
	}
}
