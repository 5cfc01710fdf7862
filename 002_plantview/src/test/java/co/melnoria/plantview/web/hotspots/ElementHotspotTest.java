/*
 * Runs the element-hotspot endpoints end to end on a newly imported project. Two hotspots are
 * placed on the panorama and one on the plan, then listed, read one at a time, moved singly and in
 * bulk, and deleted singly and in bulk. Each step relies on the placements and deletions before
 * it, so the counts only hold in this order.
 */
package co.melnoria.plantview.web.hotspots;

import static org.junit.Assert.assertEquals;
import static org.springframework.security.test.web.servlet.request.SecurityMockMvcRequestPostProcessors.csrf;
import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.delete;
import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.get;
import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.post;

import org.junit.Before;
import org.junit.Test;
import org.springframework.http.MediaType;

import com.fasterxml.jackson.databind.JsonNode;

/** Place hotspots on elements. */
public class ElementHotspotTest extends HotspotTestSupport {

	/**
	 * Base path for these endpoints; the project id, element UUID and element hotspot id follow it
	 * as path segments.
	 */
	private static final String AC_EH = "/ajax/controller/project/element/hotspots/";

	@Before
	public void project() throws Exception {
		// Each test gets a fresh session and project, so the hotspot counts start from zero on
		// both imported elements.
		session = anonymousSession();
		pid = importProject(session, null);
	}

	@Test
	public void placeLocateRelocateFindDelete() throws Exception {
		String a = createHotspot("Valve A");
		String b = createHotspot("Pump B");
		// The server assigns the element hotspot id and returns it inside the composite id; later
		// single-item calls address the placement by it.
		String ea = placeHotspot(PANO_UUID, a, 10.0, -5.0).path("id").path("elementHotspotId").asText();
		String eb = placeHotspot(PANO_UUID, b, 20.0, 3.0).path("id").path("elementHotspotId").asText();
		// Placing a on the plan as well puts a on two elements, which the locations query checks.
		placeHotspot(PLAN_UUID, a, 0.0, 0.0);

		JsonNode onPano = ok(get(AC_EH + pid + "/" + PANO_UUID).session(session));
		assertEquals(2, onPano.size());
		JsonNode one = ok(get(AC_EH + pid + "/" + PANO_UUID + "/" + ea).param("hotspotId", a).session(session));
		assertEquals(10.0, one.path("position").path("yaw").asDouble(), 1e-9);
		// The answer is read with call, not ok, because this endpoint's fields are at the top
		// level. It gives the root element, the elements holding a, and the placements of a per
		// element.
		JsonNode locations = call(get(AC_EH + pid).param("hotspotId", a).session(session));
		assertEquals(PLAN_UUID, locations.path("rootUuid").asText());
		assertEquals(2, locations.path("elements").size());
		assertEquals(1, locations.path("hotspotMap").path(PANO_UUID).size());

		// A POST to the element path updates one placement in place, moving a from yaw 10.0 to
		// 11.5.
		ok(post(AC_EH + pid + "/" + PANO_UUID).session(session).with(csrf()).contentType(MediaType.APPLICATION_JSON)
				.content(json(elementHotspot(PANO_UUID, ea, a, 11.5, -4.0))));
		// Relocate takes a list of placements and moves b from yaw 20.0 to 30.0.
		ok(post(AC_EH + pid + "/" + PANO_UUID + "/relocate").session(session).with(csrf())
				.contentType(MediaType.APPLICATION_JSON).content(json(list(elementHotspot(PANO_UUID, eb, b, 30.0, 1.0)))));
		assertEquals(11.5, ok(get(AC_EH + pid + "/" + PANO_UUID + "/" + ea).param("hotspotId", a).session(session))
				.path("position").path("yaw").asDouble(), 1e-9);
		assertEquals(30.0, ok(get(AC_EH + pid + "/" + PANO_UUID + "/" + eb).param("hotspotId", b).session(session))
				.path("position").path("yaw").asDouble(), 1e-9);

		// Deleting a's placement leaves only b on the panorama.
		ok(delete(AC_EH + pid + "/" + PANO_UUID + "/" + ea).param("hotspotId", a).session(session).with(csrf()));
		assertEquals(1, ok(get(AC_EH + pid + "/" + PANO_UUID).session(session)).size());
		// a hotspot already taken off the element: nothing left to delete
		ok(delete(AC_EH + pid + "/" + PANO_UUID + "/" + ea).param("hotspotId", a).session(session).with(csrf()));
		// Bulk delete takes hotspot ids in the body; a's placement on the plan is untouched, as
		// the last assertion checks.
		ok(delete(AC_EH + pid + "/" + PANO_UUID).session(session).with(csrf()).contentType(MediaType.APPLICATION_JSON).content(json(list(b))));
		assertEquals(0, ok(get(AC_EH + pid + "/" + PANO_UUID).session(session)).size());
		assertEquals(1, ok(get(AC_EH + pid + "/" + PLAN_UUID).session(session)).size());
	}
}
