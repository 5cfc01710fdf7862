/*
 * Exercises workspace services through MockMvc. Each test stores its own identities with fresh
 * ids, so tests share the database without seeing each other's data. The scan-module licence check
 * is reached with a bearer read from the .auth file. The other services covered are the network
 * status against CentralServerStub, per-user preferences, the language cookie, the logo, and the
 * redirect endpoint, which keeps only in-app targets.
 */
package co.melnoria.plantview.web;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.springframework.security.test.web.servlet.request.SecurityMockMvcRequestPostProcessors.csrf;
import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.get;
import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.post;
import static org.springframework.test.web.servlet.result.MockMvcResultMatchers.content;
import static org.springframework.test.web.servlet.result.MockMvcResultMatchers.cookie;
import static org.springframework.test.web.servlet.result.MockMvcResultMatchers.redirectedUrl;
import static org.springframework.test.web.servlet.result.MockMvcResultMatchers.status;

import co.melnoria.components.env.Environment;
import co.melnoria.plantview.local.components.domain.Identity;
import co.melnoria.plantview.local.i18n.LocalMessages;
import co.melnoria.plantview.local.security.license.LicenseHelper;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;

import java.io.InputStream;
import java.nio.file.Files;

import org.junit.Test;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.http.MediaType;
import org.springframework.test.web.servlet.ResultActions;

/** The scan-module licence check, network status, preferences, language, logo and redirects. */
public class WorkspaceServicesTest extends StoredIdentityTestSupport {

	@Autowired
	private LocalMessages messages;

	@Autowired
	private LicenseHelper licenseHelper;

	/** The .auth file that a sign-in writes for the scan module, as the scan module sends it. */
	private String bearerOf(Identity identity) throws Exception {
		// The file at viinplan.meta.auth, ROOT/.auth in these tests, is read back whole as the
		// bearer the scan module would send.
		licenseHelper.store(identity.getAccountId());
		return Files.readString(Environment.getPath("viinplan.meta.auth"));
	}

	private static JsonNode json(ResultActions result) throws Exception {
		// Fails unless the answer is 200, then parses the body as JSON.
		return new ObjectMapper().readTree(result.andExpect(status().isOk()).andReturn().getResponse().getContentAsString());
	}

	/** Open path, no session and no CSRF token; the dispatcher serves "/", so the servlet path is the whole path. */
	private JsonNode scanModuleCheck(String version, String bearer) throws Exception {
		String path = "/license/scan_module/" + version;
		// The bearer is placed in the JSON unescaped, so it must hold no double quote.
		return json(mvc.perform(post(path).servletPath(path).contentType(MediaType.APPLICATION_JSON)
				.content("{\"bearer\":\"" + bearer + "\"}")));
	}

	@Test
	public void scanModuleCheckRefusesWithoutALicence() throws Exception {
		// A reader without ROLE_PROJECT_SCAN_MODULE gets code 12 and the missing-role message.
		Identity noRole = storeIdentity("scan-pw", false, "ROLE_READER");
		JsonNode answer = scanModuleCheck("1.0.2", bearerOf(noRole));
		assertEquals(12, answer.get("code").asInt());
		assertEquals(messages.getMessage("msg.security.license.scan_module.missing_role"), answer.get("message").asText());

		// With the role and an expired company, version 1.0 gets msg_401_101 and 2.0 the
		// invalid-version message. A string that is not a bearer gets the not-decrypted message.
		// Expected texts come from LocalMessages, so wording changes keep the test valid.
		Identity expired = storeIdentity("scan-pw", true, "ROLE_READER", "ROLE_PROJECT_SCAN_MODULE");
		String bearer = bearerOf(expired);
		answer = scanModuleCheck("1.0", bearer);
		assertEquals(12, answer.get("code").asInt());
		assertEquals(messages.msg_401_101(), answer.get("message").asText());
		assertEquals(messages.getMessage("msg.security.license.scan_module.invalid_version"),
				scanModuleCheck("2.0", bearer).get("message").asText());
		assertEquals(messages.getMessage("msg.security.license.credentials.not_decrypted"),
				scanModuleCheck("1.0", "not-a-bearer").get("message").asText());
	}

	@Test
	public void networkStatusReportsTheCentralServersRefusal() throws Exception {
		Identity identity = storeIdentity("net-pw", false, "ROLE_READER");
		JsonNode answer = json(mvc.perform(get("/ajax/controller/network/verify").with(signedIn(identity))));
		// The verify call against CentralServerStub answers code -99901 with the message
		// LocalMessages holds for 401001.
		assertEquals(-99901, answer.get("code").asInt());
		assertEquals(messages.messageByCode(401001), answer.get("message").asText());
	}

	@Test
	public void preferencesAreKeptPerUser() throws Exception {
		Identity identity = storeIdentity("pref-pw", false, "ROLE_READER");
		// A newly stored user starts with storage SIMPLE.
		assertEquals("SIMPLE", json(mvc.perform(get("/ajax/controller/settings").with(signedIn(identity)))).get("storage").asText());
		mvc.perform(post("/ajax/controller/settings").with(signedIn(identity)).with(csrf()).contentType(MediaType.APPLICATION_JSON)
				.content("{\"storage\":\"ADVANCED\",\"storageNumberOfThreads\":3,\"minimalUi\":2,\"scalypsoUseModeler\":true}"))
				.andExpect(status().isOk());
		// A form parameter sets a single setting and answers its new value. minimalUi goes from
		// the 2 posted as JSON to 1, and the read below shows 1.
		mvc.perform(post("/ajax/controller/settings").param("minimalUi", "1").with(signedIn(identity)).with(csrf()))
				.andExpect(content().string("1"));
		JsonNode settings = json(mvc.perform(get("/ajax/controller/settings").with(signedIn(identity))));
		assertEquals("ADVANCED", settings.get("storage").asText());
		assertEquals(3, settings.get("storageNumberOfThreads").asInt());
		assertEquals(1, settings.get("minimalUi").asInt());
		assertTrue(settings.get("scalypsoUseModeler").asBoolean());
		// Another stored identity still reads minimalUi 0, so settings are kept per user.
		mvc.perform(get("/ajax/controller/settings/minimalUi").with(signedIn(storeIdentity("other", false, "ROLE_READER"))))
				.andExpect(content().string("0"));
	}

	@Test
	public void languageLogoAndRedirects() throws Exception {
		mvc.perform(get("/login").param("language", "de")).andExpect(cookie().value("language", "de"))
				.andExpect(cookie().maxAge("language", 10 * 365 * 24 * 3600));

		byte[] logo = mvc.perform(get("/logo")).andExpect(status().isOk()).andExpect(content().contentType(MediaType.IMAGE_PNG))
				.andReturn().getResponse().getContentAsByteArray();
		// The logo must be byte for byte the webapp's /img/plantview_white.png.
		try (InputStream in = wac.getServletContext().getResourceAsStream("/img/plantview_white.png")) {
			assertArrayEquals(in.readAllBytes(), logo);
		}

		Identity identity = storeIdentity("redirect-pw", false, "ROLE_READER");
		// A local path is followed with its query kept.
		mvc.perform(get("/redirect").param("to", "/projects/list_owned?x=1").with(signedIn(identity)))
				.andExpect(redirectedUrl("/projects/list_owned?x=1"));
		// A protocol-relative target, an absolute URL, a backslash form and a leading space each
		// fall back to "/".
		for (String away : new String[] { "//evil.example/x", "http://evil.example/", "/\\evil.example", " //evil.example" }) {
			mvc.perform(get("/redirect").param("to", away).with(signedIn(identity))).andExpect(redirectedUrl("/"));
		}
		// Without a signed-in user, the request is sent to the login page, as an absolute URL on
		// MockMvc's default host localhost.
		mvc.perform(get("/redirect").param("to", "/projects/list_owned")).andExpect(redirectedUrl("http://localhost/login"));
	}
}
