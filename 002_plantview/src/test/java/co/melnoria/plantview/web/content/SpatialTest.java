/*
 * Checks how elements are placed on a layer and how elements relate in 3D. The first test sets and
 * clears a location, then sets north offset, marker arrow and marker degree on a layer and checks
 * that each setting keeps the earlier ones. The second test stores yaw and pitch of reference
 * elements as seen from a point-of-view element, deletes one, and then checks the shown-in-3D
 * links. Results are read back both through endpoints and directly through ProjectElementService
 * with the mock account id.
 */
package co.melnoria.plantview.web.content;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.springframework.security.test.web.servlet.request.SecurityMockMvcRequestPostProcessors.csrf;
import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.delete;

import co.melnoria.plantview.local.components.domain.MockIdentity;
import co.melnoria.plantview.local.components.service.ProjectElementService;
import co.melnoria.projects.domain.Position;

import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Map;

import org.junit.Test;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.http.MediaType;

import com.fasterxml.jackson.databind.JsonNode;

/** Place elements on a layer, and 3D visibility / positions between elements. */
public class SpatialTest extends ContentTestSupport {

	/**
	 * The mock account id, passed straight to service calls that go around the web layer.
	 */
	private static final String PK = MockIdentity.ACCOUNT_ID;

	@Autowired
	private ProjectElementService elementService;

	@Test
	public void locateUnlocateAndNorthOffset() throws Exception {
		// The panorama node hangs below the ground layer.
		String layer = uuid(addNodes(rootUuid, "plans/ground.png").get(0));
		String pano = uuid(addNodes(layer, "site.pano/pano1.jpg").get(0));
		// Sets both a map location and x/y coordinates in one call.
		JsonNode located = ok(postJson(ELEMENTS + projectId + "/location", map("id", map("projectId", projectId, "uuid", pano),
				"location", map("lat", 10.5, "lng", 20.25), "coords", map("x", 1.0, "y", 2.0)))).path("response");
		assertEquals(10.5, located.path("location").path("lat").asDouble(), 0);
		assertEquals(2.0, located.path("coords").path("y").asDouble(), 0);

		JsonNode unlocated = ok(postJson(ELEMENTS + projectId + "/unlocate", Collections.singletonList(pano))).path("response");
		// After unlocating, the latitude may be absent or null; both count as cleared.
		assertTrue(unlocated.get(0).path("location").path("lat").isMissingNode() || unlocated.get(0).path("location").path("lat").isNull());

		JsonNode north = ok(postJson(ELEMENTS + projectId + "/northoffsetdegree", map("id", map("projectId", projectId, "uuid", layer),
				"northOffsetDegree", 45))).path("response");
		assertEquals(45, north.path("northOffsetDegree").asInt());
		ok(postJson(ELEMENTS + projectId + "/markerarrow", map("id", map("projectId", projectId, "uuid", layer), "markerArrow", true)));
		// The marker degree answer still holds the arrow and the 45° offset set before, so each
		// call changes only its own field.
		JsonNode marker = ok(postJson(ELEMENTS + projectId + "/markerdegree", map("id", map("projectId", projectId, "uuid", layer),
				"markerDegree", 30))).path("response");
		assertEquals(30, marker.path("markerDegree").asInt());
		assertTrue(marker.path("markerArrow").asBoolean());
		assertEquals(45, marker.path("northOffsetDegree").asInt());
	}

	@Test
	public void positionsAndShownElementsIn3D() throws Exception {
		JsonNode nodes = addNodes(rootUuid, "site.pano/pano1.jpg", "plans/first.jpg", "plans/ground.png");
		// Relies on the answer listing the nodes in the order they were asked for: pano1, first,
		// ground.
		String pov = uuid(nodes.get(0)), ref1 = uuid(nodes.get(1)), ref2 = uuid(nodes.get(2));

		// positions need edit rights, which the anonymous user has
		for (String ref : new String[] { ref1, ref2 }) {
			// Each reference gets yaw 12.5 and pitch -3.0 as seen from pov.
			ok(postJson(ELEMENTS + projectId + "/position3d", map("id", map("povElementUuid", pov, "refElementUuid", ref),
					"position", map("yaw", 12.5, "pitch", -3.0))));
		}
		// Posting again for ref1 replaces its position, so pov still has two entries and ref1's
		// yaw is 90.
		ok(postJson(ELEMENTS + projectId + "/position3d", map("id", map("povElementUuid", pov, "refElementUuid", ref1),
				"position", map("yaw", 90.0, "pitch", 1.0))));
		// Maps pov uuid to reference uuid to Position, for nodes below rootUuid.
		Map<String, Map<String, Position>> positions = elementService.mapProjectElement3DPositionByParent(PK, projectId, rootUuid);
		assertEquals(90.0, positions.get(pov).get(ref1).getYaw(), 0);
		assertEquals(2, positions.get(pov).size());
		// The delete answers what is left for pov, keyed by pov uuid.
		JsonNode left = ok(mvc.perform(delete(ELEMENTS + projectId + "/position3d/" + pov).session(session).with(csrf())
				.contentType(MediaType.APPLICATION_JSON).content(JSON.writeValueAsString(Collections.singletonList(ref1))))).path("response");
		assertEquals(1, left.path(pov).size());
		assertTrue(left.path(pov).has(ref2));
		// No linked positions exist for this parent.
		assertTrue(elementService.mapProjectElement3DLinkedPositionByParent(PK, projectId, rootUuid).isEmpty());

		// shown3d needs complete edit rights: the anonymous user's request changes nothing
		ok(postJson(ELEMENTS + projectId + "/shown3d/" + pov, Arrays.asList(ref1, ref2)));
		// The service map of shown elements is still empty after that request.
		assertTrue(elementService.mapProjectElement3DShownByParent(PK, projectId, rootUuid).isEmpty());
		// ref1 is passed twice but counted once: pov shows 2 elements.
		Map<String, List<String>> shown = elementService.bulkInsertProjectElement3DShown(PK, projectId, pov, Arrays.asList(ref1, ref2, ref1));
		assertEquals(2, shown.get(pov).size());
		// The answer lists what pov still shows after ref1 is removed.
		assertEquals(Arrays.asList(ref2), elementService.bulkDeleteProjectElement3DShown(PK, projectId, pov, Arrays.asList(ref1)).get(pov));
		// The layer delete answers the number of links removed: only ref2 was left.
		assertEquals(1, elementService.bulkDeleteLayerProjectElement3DShown(PK, projectId, pov));
	}
}
