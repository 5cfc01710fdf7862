/*
 * Checks the rename endpoints against the project folder on disk. Renaming a node with renameFile
 * moves its file on disk and keeps the node's uuid. A name that clashes with another file of the
 * same folder is refused, and a rename without renameFile changes only the label. Renaming a
 * bucket moves the folder, and nodes below it then point at the new bucket hash.
 */
package co.melnoria.plantview.web.content;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.nio.file.Files;

import org.junit.Test;

import com.fasterxml.jackson.databind.JsonNode;

/** Rename tree nodes, files (bucket elements) and folders (buckets). */
public class RenameTest extends ContentTestSupport {

	private static final String RENAME = "/ajax/controller/project/rename/";

	@Test
	public void renameMovesTheFileAndKeepsTheElement() throws Exception {
		String ground = uuid(addNodes(rootUuid, "plans/ground.png").get(0));
		// The new name has no extension; the file keeps ".png", so it becomes "level0.png".
		JsonNode renamed = ok(postJson(RENAME + "element", map("projectElementId", map("projectId", projectId, "uuid", ground),
				"newName", "level0", "renameFile", true))).path("response");
		// One node comes back, and it is the same node (same uuid) now pointing at the renamed
		// file.
		assertEquals(1, renamed.size());
		assertEquals(ground, uuid(renamed.get(0)));
		assertEquals("level0.png", renamed.get(0).path("bucketElementHash").asText());
		assertFalse(Files.exists(projectFolder.resolve("plans/ground.png")));
		assertTrue(Files.exists(projectFolder.resolve("plans/level0.png")));

		// a name held by another file of the folder breaks a rule: code 8, nothing moves
		JsonNode clash = json(postJson(RENAME + "element", map("projectElementId", map("projectId", projectId, "uuid", ground),
				"newName", "roof", "renameFile", true)));
		assertEquals(8, clash.path("code").asInt());
		assertTrue(Files.exists(projectFolder.resolve("plans/level0.png")));

		// only the node's name
		JsonNode label = ok(postJson(RENAME + "element", map("projectElementId", map("projectId", projectId, "uuid", ground),
				"newName", "Ground floor"))).path("response");
		assertEquals("Ground floor", label.get(0).path("name").asText());
		assertTrue(Files.exists(projectFolder.resolve("plans/level0.png")));
	}

	@Test
	public void renameFolderMovesItsFilesAndElements() throws Exception {
		String notes = uuid(addNodes(rootUuid, "plans/notes.txt").get(0));
		// A folder is addressed by project and bucket hash; the new name becomes the bucket's
		// folder.
		JsonNode bucket = ok(postJson(RENAME + "folder", map("bucketId", map("projectId", projectId, "hash", "plans"), "newName", "drawings")))
				.path("response");
		assertEquals("drawings", bucket.path("folder").asText());
		assertTrue(Files.exists(projectFolder.resolve("drawings/notes.txt")));
		assertFalse(Files.exists(projectFolder.resolve("plans")));
		// The node made before the rename now reports the new bucket hash "drawings".
		JsonNode node = ok(mvc.perform(org.springframework.test.web.servlet.request.MockMvcRequestBuilders
				.get(ELEMENTS + "data/" + projectId + "/" + notes).session(session))).path("response");
		assertEquals("drawings", node.path("bucketHash").asText());
	}
}
