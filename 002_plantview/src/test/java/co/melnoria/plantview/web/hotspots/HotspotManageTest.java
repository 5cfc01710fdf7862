/*
 * Covers the hotspot manager page and the hotspot CRUD endpoints. Hotspots are created, fetched,
 * filtered by title, renamed, updated with HTML notes and deleted singly and in bulk. Title
 * uniqueness is checked through creation, rename and the title validator, all of which ignore
 * case, and blank titles are refused.
 */
package co.melnoria.plantview.web.hotspots;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.springframework.security.test.web.servlet.request.SecurityMockMvcRequestPostProcessors.csrf;
import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.delete;
import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.get;
import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.post;
import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.put;
import static org.springframework.test.web.servlet.result.MockMvcResultMatchers.model;
import static org.springframework.test.web.servlet.result.MockMvcResultMatchers.view;

import org.junit.Before;
import org.junit.Test;
import org.springframework.http.MediaType;

import com.fasterxml.jackson.databind.JsonNode;

/** Manage hotspots. */
public class HotspotManageTest extends HotspotTestSupport {

	@Before
	public void project() throws Exception {
		session = anonymousSession();
		pid = importProject(session, null);
	}

	/**
	 * Only PUT and POST are mapped. The answer is read with call because some of these calls are
	 * expected to return a nonzero code.
	 */
	private JsonNode hotspotCall(String method, String path, Object body) throws Exception {
		return call((method.equals("PUT") ? put(AC_HS + pid + path) : method.equals("POST") ? post(AC_HS + pid + path)
				: null).session(session).with(csrf()).contentType(MediaType.APPLICATION_JSON).content(json(body)));
	}

	/**
	 * A null id leaves hotspotId out of the composite id, which is how a new hotspot is requested.
	 */
	private Object hotspot(String id, String title) {
		return row("id", row("projectId", pid, "hotspotId", id), "title", title);
	}

	@Test
	public void createListRenameUpdateDelete() throws Exception {
		// The editor page must render the hotspot_manager view with these model attributes.
		mvc.perform(get("/editor/" + pid + "/hotspots").session(session)).andExpect(view().name("hotspot_manager"))
				.andExpect(model().attributeExists("merged", "project", "hotspotSpatialState"));

		// The surrounding spaces are trimmed, as the next title check shows.
		String a = createHotspot(" Valve A ");
		String b = createHotspot("Pump B");
		assertEquals(2, ok(get(AC_HS + pid).session(session)).size());
		assertEquals("Valve A", ok(get(AC_HS + pid + "/" + a).session(session)).path("title").asText());
		// The filter matches titles ignoring case, so "pump" finds only Pump B.
		JsonNode filtered = ok(post(AC_HS + "filtered/" + pid).session(session).with(csrf()).contentType(MediaType.APPLICATION_JSON)
				.content("{\"title\":\"pump\"}"));
		assertEquals(1, filtered.size());
		assertEquals(b, filtered.get(0).path("id").path("hotspotId").asText());

		// titles are unique in a project, ignoring case; the validator and the rename say so too
		assertEquals(8, hotspotCall("PUT", "", hotspot(null, "valve a")).path("code").asInt());
		// A title of only spaces is refused with the same code 8.
		assertEquals(8, hotspotCall("PUT", "", hotspot(null, "  ")).path("code").asInt());
		// For a taken title the validator answers a JSON string, so the body starts with a quote
		// instead of reading true.
		assertTrue(mvc.perform(post("/ajax/validator/project/hotspots/title").session(session).with(csrf())
				.param("projectId", pid).param("title", "VALVE A")).andReturn().getResponse().getContentAsString().startsWith("\""));
		assertEquals("true", mvc.perform(post("/ajax/validator/project/hotspots/title").session(session).with(csrf())
				.param("projectId", pid).param("title", "Tank C")).andReturn().getResponse().getContentAsString());
		// Renaming b to a title a already holds is refused.
		assertEquals(8, hotspotCall("POST", "/rename", hotspot(b, "Valve A")).path("code").asInt());

		// A successful rename returns the renamed hotspot under response.
		assertEquals("Tank C", hotspotCall("POST", "/rename", hotspot(b, "Tank C")).path("response").path("title").asText());
		JsonNode updated = hotspotCall("POST", "", row("id", row("projectId", pid, "hotspotId", a), "title", "Valve A",
				"notes", "<p>see <a href=\"http://localhost/plan\">plan</a></p>")).path("response");
		assertTrue(updated.path("notes").asText().contains("see"));

		// Delete answers with the hotspot it removed.
		assertEquals("Valve A", ok(delete(AC_HS + pid + "/" + a).session(session).with(csrf())).path("title").asText());
		assertEquals(1, ok(get(AC_HS + pid).session(session)).size());
		// Bulk delete takes hotspot ids and answers with the list it removed.
		assertEquals(1, ok(delete(AC_HS + "bulk/" + pid).session(session).with(csrf()).contentType(MediaType.APPLICATION_JSON)
				.content(json(list(b)))).size());
		assertEquals(0, ok(get(AC_HS + pid).session(session)).size());

		// a taken title with a quote in it is told as a JSON string
		createHotspot("Pipe 2\"");
		assertTrue(JSON.readTree(mvc.perform(post("/ajax/validator/project/hotspots/title").session(session).with(csrf())
				.param("projectId", pid).param("title", "pipe 2\"")).andReturn().getResponse().getContentAsString()).asText().contains("2\""));
	}
}
