/*
 * Covers the tree level listing and the AND tag filter. The first test builds a small tree and
 * checks that tree-level returns the root, under the project's name, and the layers, leaving out a
 * panorama and a text. The second creates two tags and links them to files. It then runs the
 * grouped map, bucket element search, project search and tree filter, once with any-tag (OR) and
 * once with every-tag (AND), and expects the same files or nodes from each. The third only checks
 * that saving an exclusion answers code 0.
 */
package co.melnoria.plantview.web.content;

import static org.junit.Assert.assertEquals;
import static org.springframework.security.test.web.servlet.request.SecurityMockMvcRequestPostProcessors.csrf;
import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.get;
import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.put;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import org.junit.Test;
import org.springframework.http.MediaType;

import com.fasterxml.jackson.databind.JsonNode;

/** The tree level (the layers of the whole tree) and the AND tag filter of filters and search. */
public class TagAndLevelFilterTest extends ContentTestSupport {

	/**
	 * Sorts in place and returns the same list, so it needs a mutable list.
	 */
	private static List<String> sorted(List<String> names) {
		Collections.sort(names);
		return names;
	}

	private static List<String> values(JsonNode nodes, String field) {
		List<String> out = new ArrayList<>();
		nodes.forEach(n -> out.add(n.path(field).asText()));
		return sorted(out);
	}

	/**
	 * Walks every nested object and array; at each node that has an "elements" array it collects
	 * each element's file hash, or its text when there is none.
	 */
	private static void hashesOf(JsonNode node, List<String> out) {
		if (node.has("elements") && node.get("elements").isArray()) {
			node.get("elements").forEach(e -> out.add(e.path("bucketElement").path("id").path("hash").asText(e.path("text").asText())));
		}
		node.forEach(c -> hashesOf(c, out));
	}

	@Test
	public void treeLevelListsTheRootAndTheLayersOfTheWholeTree() throws Exception {
		JsonNode created = addNodes(rootUuid, "plans/ground.png", "site.pano/pano1.jpg");
		// Chooses ground's node whatever the order of the answer.
		String ground = uuid(created.get(0).path("bucketElementHash").asText().equals("ground.png") ? created.get(0) : created.get(1));
		addNodes(ground, "plans/first.jpg", "plans/notes.txt");
		JsonNode level = json(mvc.perform(get(ELEMENTS + "tree-level/" + projectId).session(session)));
		// The root is listed by the project name from setUpProject; of the nodes, only ground and
		// first appear.
		assertEquals(Arrays.asList("Content " + projectId, "first", "ground"), values(level, "text"));
	}

	@Test
	public void andTagFilterKeepsOnlyElementsWithEveryChosenTag() throws Exception {
		String red = tag("red"), blue = tag("blue");
		// Links red and blue to ground.png and only red to first.jpg: three links.
		JsonNode saved = ok(postJson("/ajax/controller/bucket/elements/tags/" + projectId, map("toadd", Arrays.asList(
				map("projectId", projectId, "bucketHash", "plans", "bucketElementHash", "ground.png", "tagId", red),
				map("projectId", projectId, "bucketHash", "plans", "bucketElementHash", "ground.png", "tagId", blue),
				map("projectId", projectId, "bucketHash", "plans", "bucketElementHash", "first.jpg", "tagId", red)), "toremove", Collections.emptyList())));
		int savedTags = 0;
		for (JsonNode be : saved.path("response")) {
			savedTags += be.path("tags").size();
		}
		assertEquals(3, savedTags);
		// Nodes for both files are needed so the project search and the tree filter have something
		// to find.
		addNodes(rootUuid, "plans/ground.png", "plans/first.jpg");
		List<String> both = Arrays.asList(red, blue);

		for (boolean and : new boolean[] { false, true }) {
			// With OR, a file needs one of red and blue, so both match; with AND it needs both, so
			// only ground matches.
			List<String> expected = and ? Arrays.asList("ground") : Arrays.asList("first", "ground");
			List<String> files = new ArrayList<>();
			// The grouped map nests elements within mime groups, hence the recursive walk.
			hashesOf(json(postJson("/ajax/controller/bucket/elements/map-grouped/" + projectId, map("tags", both, "tagsAndOp", and))).path("mimes"), files);
			assertEquals(and ? Arrays.asList("ground.png") : Arrays.asList("first.jpg", "ground.png"), sorted(files));
			JsonNode found = ok(postJson("/ajax/controller/bucket/elements/search/" + projectId, map("tags", both, "tagsAndOp", and))).path("response");
			List<String> foundFiles = new ArrayList<>();
			found.forEach(be -> foundFiles.add(be.path("id").path("hash").asText()));
			assertEquals(and ? Arrays.asList("ground.png") : Arrays.asList("first.jpg", "ground.png"), sorted(foundFiles));
			// The project search takes the tag ids under "tagIds" rather than "tags".
			JsonNode search = ok(postJson("/ajax/controller/project/search", map("projectId", projectId, "tagIds", both, "tagsAndOp", and))).path("response");
			assertEquals(expected, values(search.path("elements"), "name"));
			// The filter works below the root node and answers nodes, compared by name.
			JsonNode filtered = ok(postJson(ELEMENTS + "filter/" + projectId + "/" + rootUuid, map("tags", both, "tagsAndOp", and))).path("response");
			assertEquals(expected, values(filtered, "name"));
		}
	}

	@Test
	public void exclusionOfAnElementIsSaved() throws Exception {
		// The exclusion links ground.png to another owner id; only code 0 is checked.
		ok(postJson("/ajax/controller/bucket/elements/exclusions/" + projectId, map("toadd", Arrays.asList(map("projectId", projectId,
				"bucketHash", "plans", "bucketElementHash", "ground.png", "shareOwnerId", "other-company")), "toremove", Collections.emptyList())));
	}

	private String tag(String name) throws Exception {
		// A PUT with only the project id and a name creates the tag; its new tagId is read from
		// the answer.
		return ok(mvc.perform(put("/ajax/controller/project/tags/" + projectId).session(session).with(csrf()).contentType(MediaType.APPLICATION_JSON)
				.content(JSON.writeValueAsString(map("id", map("projectId", projectId), "name", name))))).path("response").path("id").path("tagId").asText();
	}
}
