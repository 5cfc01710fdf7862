/*
 * Takes online edit mode up to its gates. A user with reader, controls and create roles and an
 * ONLINE network status creates a project through the editor endpoint. The owned-project listing,
 * built under a server mode taken from a bare mock request, must then not offer online edit mode
 * for it. Both the activate and the deactivate endpoints must answer with a nonzero code and the
 * access-denied message. The network status registered for the account is removed after each test,
 * so later tests in the same context do not see it.
 */
package co.melnoria.plantview.web;

import static org.hamcrest.CoreMatchers.containsString;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.springframework.security.test.web.servlet.request.SecurityMockMvcRequestPostProcessors.authentication;
import static org.springframework.security.test.web.servlet.request.SecurityMockMvcRequestPostProcessors.csrf;
import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.post;
import static org.springframework.test.web.servlet.result.MockMvcResultMatchers.content;

import co.melnoria.plantview.api.client.network.NetworkMonitor;
import co.melnoria.plantview.api.client.network.NetworkStatus;
import co.melnoria.plantview.api.client.network.NetworkStatusTestAccess;
import co.melnoria.plantview.local.components.domain.Identity;
import co.melnoria.plantview.local.components.service.ProjectService;
import co.melnoria.plantview.local.components.service.ServerModeInfoService;
import co.melnoria.plantview.local.i18n.LocalMessages;
import co.melnoria.plantview.local.online.ServerMode;
import co.melnoria.plantview.local.online.ServerModeContextHolder;
import co.melnoria.plantview.local.security.UserPrincipal;
import co.melnoria.plantview.web.integration.StubAccount;

import java.nio.file.Files;
import java.util.Arrays;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;

import org.junit.After;
import org.junit.Test;
import org.springframework.http.MediaType;
import org.springframework.mock.web.MockHttpServletRequest;

/**
 * Online edit mode, up to its gates: only a public request to an online server offers it for a
 * bot copy (ProjectMerged.canActivateOnlineEditMode), and both ends need a configured bot account.
 * The online profile's bot copies come from the bot's licensed sign-in, which the stand-in refuses.
 */
public class OnlineEditModeTest extends WebAppTestSupport {

	@After
	public void forget() {
		StubAccount.forgetNetworkStatus(wac);
	}

	@Test
	public void editModeIsRefusedOutsideAPublicOnlineServerAndWithoutABot() throws Exception {
		Identity user = StubAccount.store(wac, false);
		// The roles are set before the UserPrincipal is built from the identity, so the requests
		// below are made with exactly these three.
		user.setAuthorities(Arrays.asList("ROLE_READER", "ROLE_SHOW_CONTROLS", "ROLE_CREATE_PROJECT"));
		NetworkStatus online = NetworkStatusTestAccess.put(wac.getBean(NetworkMonitor.class), StubAccount.ID, NetworkStatus.Status.ONLINE);
		UserPrincipal principal = new UserPrincipal(user);
		principal.setAuthenticated(true);
		String folder = Files.createDirectories(ROOT.resolve("c4-" + System.nanoTime())).toString();
		String body = mvc.perform(post("/ajax/controller/projects/editor").with(authentication(principal)).with(csrf())
				.contentType(MediaType.APPLICATION_JSON).content("{\"name\":\"C4 project\",\"folderPath\":\"" + folder + "\"}"))
				.andExpect(content().string(containsString("\"code\":0"))).andReturn().getResponse().getContentAsString();
		// The editor's JSON answer carries the new project's id under response; the JSON pointer
		// /response/id reads it as text.
		String projectId = new ObjectMapper().readTree(body).at("/response/id").asText();

		// the home page's listing puts the project in the workspace cache
		ServerModeContextHolder.setServerMode(new ServerMode(new MockHttpServletRequest(), wac.getBean(ServerModeInfoService.class)));
		// The listing reads its server mode from the holder. The finally resets the holder even
		// when the assertion fails, so no later test on the same thread inherits this mode.
		try {
			// Optional.get() throws if the created project is missing from the listing, so that
			// case fails here and not as a wrong flag.
			assertFalse(wac.getBean(ProjectService.class).listProjectOwned(user, online).getProjects().stream()
					.filter(p -> p.getId().equals(projectId)).findFirst().get().canActivateOnlineEditMode());
		} finally {
			ServerModeContextHolder.resetServerMode();
		}
		// The expected text comes from the same LocalMessages bean the application uses, so the
		// check follows the message catalogue rather than a fixed string.
		String denied = wac.getBean(LocalMessages.class).getMessage("msg.error.access.denied.body");
		for (String action : new String[] { "activate", "deactivate" }) {
			JsonNode answer = new ObjectMapper().readTree(mvc.perform(post("/ajax/controller/projects/online_edit_" + action + "/" + projectId)
					.with(authentication(principal)).with(csrf())).andReturn().getResponse().getContentAsString());
			// The whole answer is the assertion message, so a failure shows what came back;
			// activate and deactivate must be refused in the same way.
			assertNotEquals(answer.toString(), 0, answer.path("code").asInt());
			assertEquals(denied, answer.path("message").asText());
		}
	}
}
