/*
 * Exercises the project element tree through the elements endpoints. It adds nodes for analysed
 * files, moves them, browses the tree level by level, reads statistics and the several tree views,
 * and deletes nodes. It also covers placeholders with their naming rules, and calls that touch
 * buckets, file exchange and panoramas. Each test starts from the project built by
 * ContentTestSupport. Answers that carry a code are read with ok; endpoints that answer a bare
 * array are read with json.
 */
package co.melnoria.plantview.web.content;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.springframework.security.test.web.servlet.request.SecurityMockMvcRequestPostProcessors.csrf;
import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.delete;
import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.get;
import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.post;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import org.junit.Test;
import org.springframework.http.MediaType;

import com.fasterxml.jackson.databind.JsonNode;

/** Browse the element tree and its statistics; build and restructure it. */
public class ElementTreeTest extends ContentTestSupport {

	/**
	 * Takes "name", or "text" when a node has no name, and sorts the result so the server's order
	 * does not matter.
	 */
	private List<String> names(JsonNode nodes) {
		List<String> names = new ArrayList<>();
		nodes.forEach(n -> names.add(n.path("name").asText(n.path("text").asText())));
		Collections.sort(names);
		return names;
	}

	@Test
	public void buildMoveDeleteAndBrowse() throws Exception {
		// All three nodes go directly below the root; their names become "ground", "first" and
		// "pano1".
		JsonNode created = addNodes(rootUuid, "plans/ground.png", "plans/first.jpg", "site.pano/pano1.jpg");
		assertEquals(3, created.size());
		String ground = null, first = null;
		// The answer's order is not relied on: the nodes are found by their bucketElementHash.
		for (JsonNode n : created) {
			String hash = n.path("bucketElementHash").asText();
			if (hash.equals("ground.png")) ground = n.path("id").path("uuid").asText();
			if (hash.equals("first.jpg")) first = n.path("id").path("uuid").asText();
		}
		// notes.txt hangs below ground, which makes ground a node with children.
		String notes = addNodes(ground, "plans/notes.txt").get(0).path("id").path("uuid").asText();

		// move first.jpg below ground.png
		JsonNode moved = ok(mvc.perform(post(ELEMENTS + projectId + "/move").session(session).with(csrf()).contentType(MediaType.APPLICATION_JSON)
				.content(JSON.writeValueAsString(map("id", map("projectId", projectId, "uuid", first), "parentUuid", ground))))).path("response");
		// The move answers the moved node with its new parent.
		assertEquals(ground, moved.path("parentUuid").asText());

		// After the move the root holds ground and pano1, and ground holds first and notes.
		JsonNode level1 = ok(mvc.perform(get(ELEMENTS + projectId + "/" + rootUuid).session(session))).path("response");
		assertEquals(Arrays.asList("ground", "pano1"), names(level1));
		JsonNode level2 = ok(mvc.perform(get(ELEMENTS + projectId + "/" + ground).session(session))).path("response");
		assertEquals(Arrays.asList("first", "notes"), names(level2));

		// totalNodes counts the four added nodes; the full tree below also counts the root, giving
		// 5.
		JsonNode stats = ok(mvc.perform(get(ELEMENTS + "stats/" + projectId + "/ROOT").session(session))).path("response");
		assertEquals(4, stats.path("totalNodes").asInt());
		JsonNode data = ok(mvc.perform(get(ELEMENTS + "data/" + projectId + "/" + notes).session(session))).path("response");
		assertEquals("text/plain", data.path("bucketElement").path("mimeType").asText());
		// This endpoint answers a bare array, hence json rather than ok.
		JsonNode byFile = json(mvc.perform(get(ELEMENTS + "list-by-bucket-element/" + projectId + "/plans/notes.txt").session(session)));
		assertEquals(notes, byFile.get(0).path("id").path("uuid").asText());
		JsonNode full = json(mvc.perform(get(ELEMENTS + "tree-full/" + projectId).session(session)));
		assertEquals(5, full.size());
		JsonNode rootLevel = json(mvc.perform(get(ELEMENTS + "tree/" + projectId + "/ROOT").param("result", "root").session(session)));
		// In the "root" result the root comes first, and its id is the uuid itself, not an object.
		assertEquals(rootUuid, rootLevel.get(0).path("id").asText());
		// the root, then its layers only (the panorama is no layer)
		assertEquals(2, rootLevel.size());
		assertEquals(ground, rootLevel.get(1).path("id").asText());
		// the player opens the root as a layer
		assertTrue(json(mvc.perform(get(ELEMENTS + "tree/" + projectId + "/ROOT").session(session))).get(0).path("children").asBoolean());
		// ground.png is a layer with children: the static tree lets it open
		boolean groundOpens = false;
		// Scans the whole static level for ground's entry, since the order of siblings is not
		// fixed.
		for (JsonNode n : json(mvc.perform(get(ELEMENTS + "tree/" + projectId + "/" + rootUuid).param("result", "static").session(session)))) {
			groundOpens |= n.path("id").asText().equals(ground) && n.path("data").path("hasChildren").asBoolean();
		}
		assertTrue(groundOpens);

		// deleting ground.png deletes its subtree
		JsonNode deleted = ok(mvc.perform(delete(ELEMENTS + projectId).session(session).with(csrf()).contentType(MediaType.APPLICATION_JSON)
				.content(JSON.writeValueAsString(Collections.singletonList(ground))))).path("response");
		// Deleting ground also removes first and notes below it: 3 nodes in all.
		assertEquals(3, deleted.size());
		assertEquals(Arrays.asList("pano1"), names(ok(mvc.perform(get(ELEMENTS + projectId + "/" + rootUuid).session(session))).path("response")));
	}

	/**
	 * Folder, map and placeholder nodes stand for the project's folder, map and placeholder element,
	 * which the project holds from its import; placeholders keep theirs, whose bucket is of type PLACEHOLDER.
	 */
	@Test
	public void placeholdersKeepTheirPlaceholderElement() throws Exception {
		// The folder and map nodes point at the bucket element whose bucket hash and hash are both
		// "#*folder" or "#*map", which the project holds from its import.
		for (String type : new String[] { "folder", "map" }) {
			ok(postJson(ELEMENTS + projectId + "/" + rootUuid, Collections.singletonList(map("id", map("projectId", projectId,
					"bucketHash", "#*" + type, "hash", "#*" + type), "name", type, "mimeType", "plantview/" + type))));
		}
		List<Object> items = new ArrayList<>();
		for (String name : new String[] { "P1", "P2" }) {
			items.add(map("id", map("projectId", projectId, "bucketHash", "#*placeholder", "hash", "#*placeholder"), "name", name));
		}
		// With placeholder=true the nodes get their placeholder element, as the check of the
		// bucket type below shows.
		JsonNode created = ok(postJson(ELEMENTS + projectId + "/" + rootUuid + "?placeholder=true", items)).path("response");
		assertEquals("PLACEHOLDER", created.get(0).path("bucketElement").path("bucket").path("type").asText());
		JsonNode level = ok(mvc.perform(get(ELEMENTS + projectId + "/" + rootUuid).session(session))).path("response");
		// Plain string sorting puts capitals first, so "P1" and "P2" come before "folder" and
		// "map".
		assertEquals(Arrays.asList("P1", "P2", "folder", "map"), names(level));
		// Every node of the level, of any kind, must have a mime group with a key.
		level.forEach(n -> assertTrue(n.toString(), n.path("mimeGroup").hasNonNull("key")));
		// a placeholder may not take the name of a sibling placeholder, alone or in a list
		String p2 = uuid(created.get(created.get(0).path("name").asText().equals("P2") ? 0 : 1));
		// "p1" differs from the sibling "P1" only in case and is still refused with code 8, so the
		// name check ignores case.
		assertEquals(8, json(postJson("/ajax/controller/project/rename/element", map("projectElementId", map("projectId", projectId, "uuid", p2),
				"newName", "p1", "renameFile", false))).path("code").asInt());
		// The list rename refuses the same name, and its message names the sibling that already
		// has it.
		JsonNode refused = json(postJson("/ajax/controller/project/rename/" + projectId, Collections.singletonList(map("id", map("projectId", projectId,
				"uuid", p2), "name", "p1"))));
		assertTrue(refused.toString(), refused.path("code").asInt() == 8 && refused.path("message").asText().contains("P1"));
	}

	/** Paths over analysed files: the bucket tree, a tree click, a file exchange and an analysed panorama. */
	@Test
	public void bucketTreeTreeActionExchangeAndPanorama() throws Exception {
		JsonNode created = addNodes(rootUuid, "plans/ground.png", "site.pano/pano1.jpg");
		// Chooses the node of ground.png whatever the order of the answer.
		String ground = uuid(created.get(0).path("bucketElementHash").asText().equals("ground.png") ? created.get(0) : created.get(1));
		// Only the status is checked for the bucket tree and the mime group map.
		assertEquals(200, mvc.perform(get("/ajax/controller/bucket/elements/tree/" + projectId).session(session)).andReturn().getResponse().getStatus());
		assertEquals(200, mvc.perform(get("/ajax/controller/bucket/elements/mimegroupBucketMap/" + projectId).session(session)).andReturn().getResponse().getStatus());
		// Acts as a click on ground.png in the bucket tree; the answer only has to carry code 0.
		ok(postJson("/ajax/controller/bucket/elements/action?fromTree=true&navigate=true", map("projectId", projectId, "bucketHash", "plans", "hash", "ground.png")));
		// Exchanging puts roof.png under the existing node; findValue looks for the new hash
		// anywhere in the answer.
		JsonNode exchanged = ok(postJson(ELEMENTS + projectId + "/exchange", map("id", map("projectId", projectId, "uuid", ground),
				"bucketElement", map("id", map("projectId", projectId, "bucketHash", "plans", "hash", "roof.png"), "name", "roof")))).path("response");
		assertEquals(exchanged.toString(), "roof.png", exchanged.findValue("bucketElementHash").asText());
		// Works on the panorama analysed in setUpProject, addressed by bucket "site.pano" and file
		// name.
		assertEquals(200, mvc.perform(get("/ajax/panorama/" + projectId + "/site.pano/pano1.jpg/configure").session(session)).andReturn().getResponse().getStatus());
	}
}
