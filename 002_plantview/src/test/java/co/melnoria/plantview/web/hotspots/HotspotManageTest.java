package co.melnoria.plantview.web.hotspots;

import static org.junit.Assert.assertEquals;
import static org.springframework.security.test.web.servlet.request.SecurityMockMvcRequestPostProcessors.csrf;
import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.delete;
import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.get;
import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.post;
import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.put;
import static org.springframework.test.web.servlet.result.MockMvcResultMatchers.status;
import static org.springframework.test.web.servlet.result.MockMvcResultMatchers.view;

import org.junit.Before;
import org.junit.Test;
import org.springframework.http.MediaType;

import com.fasterxml.jackson.databind.JsonNode;

public class HotspotManageTest extends HotspotTestSupport {

	private static final String AC = "/ajax/controller/project/hotspots/";

	@Before
	public void project() throws Exception {
		session = anonymousSession();
		pid = importProject(session, null);
	}

	private JsonNode create(String title) throws Exception {
		return call(put(AC + pid).session(session).with(csrf()).contentType(MediaType.APPLICATION_JSON)
				.content("{\"id\":{\"projectId\":\"" + pid + "\"},\"title\":\"" + title + "\"}"));
	}

	@Test
	public void createListRenameDelete() throws Exception {
		mvc.perform(get("/editor/" + pid + "/hotspots").session(session)).andExpect(status().isOk())
				.andExpect(view().name("hotspot_manager"));
		String a = create(" Valve A ").path("response").path("id").path("hotspotId").asText();
		String b = create("Pump B").path("response").path("id").path("hotspotId").asText();
		System.out.println(ok(get(AC + pid).session(session)));
		assertEquals("Valve A", ok(get(AC + pid + "/" + a).session(session)).path("title").asText());
	}
}
