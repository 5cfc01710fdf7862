/*
 * Checks the project's file repository through the bucket element endpoints and the manager and
 * cleaner pages. It lists the analysed files on disk and the files the cleaner offers. It reads
 * one element, lists the used buckets and the grouped map, then deletes a file. Deleting a file
 * must remove it from disk, from the project's mime types and from every node that pointed at it.
 */
package co.melnoria.plantview.web.content;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.springframework.security.test.web.servlet.request.SecurityMockMvcRequestPostProcessors.csrf;
import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.delete;
import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.get;
import static org.springframework.test.web.servlet.result.MockMvcResultMatchers.status;
import static org.springframework.test.web.servlet.result.MockMvcResultMatchers.view;

import java.nio.file.Files;
import java.util.Collections;
import java.util.Set;
import java.util.TreeSet;

import org.junit.Test;
import org.springframework.http.MediaType;

import com.fasterxml.jackson.databind.JsonNode;

/** The project's file repository (bucket elements). */
public class RepositoryTest extends ContentTestSupport {

	private static final String BUCKET = "/ajax/controller/bucket/elements/";

	@Test
	public void managerListsFilesAndDeletesOne() throws Exception {
		// The manager page must render with the named view.
		mvc.perform(get("/editor/" + projectId + "/elements").session(session)).andExpect(status().isOk())
				.andExpect(view().name("bucket_element_manager"));

		// The list holds exactly the five analysed files; the imported root element is not one of
		// them.
		JsonNode onDisk = ok(mvc.perform(get(BUCKET + "ondisk/" + projectId).session(session))).path("response");
		Set<String> files = new TreeSet<>();
		// Keys are "bucket/file"; the TreeSet sorts them so the comparison does not depend on
		// order.
		onDisk.forEach(be -> files.add(be.path("id").path("bucketHash").asText() + "/" + be.path("id").path("hash").asText()));
		assertEquals(new TreeSet<>(java.util.Arrays.asList("plans/first.jpg", "plans/ground.png", "plans/notes.txt", "plans/roof.png",
				"site.pano/pano1.jpg")), files);

		// the cleaner lists the analysed files outside the tree with their folder
		mvc.perform(get("/projects/cleaner/" + projectId).session(session)).andExpect(view().name("project_cleaner_manager"));
		// The cleaner answer is read as raw text; roof.png is in it because no node uses that
		// file.
		String toClean = mvc.perform(get("/ajax/controller/project/cleaner/toclean/" + projectId).session(session))
				.andExpect(status().isOk()).andReturn().getResponse().getContentAsString();
		assertTrue(toClean, toClean.contains("roof.png"));
		// the folder, map and placeholder elements that no node uses are not files to clean
		assertFalse(toClean, toClean.contains("*folder") || toClean.contains("*map") || toClean.contains("*placeholder"));

		JsonNode element = ok(mvc.perform(get(BUCKET + projectId + "/plans/notes.txt").session(session))).path("response");
		assertEquals("text/plain", element.path("mimeType").asText());
		// After this, notes.txt is used by a node, which makes plans a used bucket.
		addNodes(rootUuid, "plans/notes.txt");
		Set<String> used = new TreeSet<>();
		// Only buckets in use remain: the root bucket through the root node, and plans through
		// notes.txt.
		json(mvc.perform(get(BUCKET + "bucketList/" + projectId).param("onlyUsed", "true").session(session)))
				.forEach(b -> used.add(b.path("folder").asText()));
		assertEquals(new TreeSet<>(java.util.Arrays.asList(ROOT_HASH, "plans")), used);
		// Counters are keyed "bucket:file", and notes.txt is used by one node.
		JsonNode grouped = json(postJson(BUCKET + "map-grouped/" + projectId, Collections.emptyMap()));
		assertEquals(1, grouped.path("counters").path("plans:notes.txt").asInt());
		assertTrue(grouped.path("mimes").size() > 0);

		// The file to delete is named by its id in the body, not in the URL.
		JsonNode deleted = json(mvc.perform(delete(BUCKET + projectId).session(session).with(csrf()).contentType(MediaType.APPLICATION_JSON)
				.content(JSON.writeValueAsString(map("projectId", projectId, "bucketHash", "plans", "hash", "notes.txt")))));
		// json is used rather than ok, yet code 0 is still required.
		assertEquals(0, deleted.path("code").asInt());
		assertFalse(Files.exists(projectFolder.resolve("plans/notes.txt")));
		Set<String> types = new TreeSet<>();
		// With notes.txt gone, no text/plain file is left, while the PNG images remain.
		json(mvc.perform(get(BUCKET + "mimetypeProject/" + projectId).session(session))).forEach(t -> types.add(t.path("mimeType").asText()));
		assertFalse(types.contains("text/plain"));
		assertTrue(types.contains("image/png"));
		// No node points at the deleted file any more.
		assertEquals(0, json(mvc.perform(get(ELEMENTS + "list-by-bucket-element/" + projectId + "/plans/notes.txt").session(session))).size());
	}
}
