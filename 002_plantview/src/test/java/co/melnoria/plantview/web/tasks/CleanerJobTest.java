/*
 * Puts two files that no analysis has recorded into a project's docs folder and lists them through
 * the cleaner's toclean endpoint. It then posts a selection with only one of them to doclean. The
 * answer carries code 0 and, under response, the id of the task doing the removal. Once that task
 * is DONE, only the selected file is gone.
 */
package co.melnoria.plantview.web.tasks;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.springframework.security.test.web.servlet.request.SecurityMockMvcRequestPostProcessors.csrf;
import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.get;
import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.post;
import static org.springframework.test.web.servlet.result.MockMvcResultMatchers.status;
import static org.springframework.test.web.servlet.result.MockMvcResultMatchers.view;

import co.melnoria.tasks.domain.Task;

import java.nio.file.Files;
import java.nio.file.Path;

import org.junit.Test;
import org.springframework.http.MediaType;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;

public class CleanerJobTest extends TaskJobsSupport {

	@Test
	public void cleanerListsUnanalysedFilesAndRemovesTheSelectedOnes() throws Exception {
		writerSession();
		Path root = Files.createTempDirectory("g2");
		String projectId = createProject(root);
		Path docs = Files.createDirectories(root.resolve(projectId).resolve("docs"));
		Files.write(docs.resolve("stray.txt"), "x".getBytes());
		Files.write(docs.resolve("keep.txt"), "y".getBytes());

		mvc.perform(get("/projects/cleaner/" + projectId).session(session)).andExpect(view().name("project_cleaner_manager"));
		String tree = mvc.perform(get("/ajax/controller/project/cleaner/toclean/" + projectId).session(session))
				.andExpect(status().isOk()).andReturn().getResponse().getContentAsString();
		assertTrue(tree, tree.contains("stray.txt") && tree.contains("keep.txt"));

		// Each selected entry names the project, the bucket hash and the file hash. Here the
		// bucket is the folder name docs and the hash is the file name.
		String body = "[{\"projectId\":\"" + projectId + "\",\"bucketHash\":\"docs\",\"hash\":\"stray.txt\"}]";
		JsonNode answer = new ObjectMapper().readTree(mvc.perform(post("/ajax/controller/project/cleaner/doclean/" + projectId)
				.session(session).with(csrf()).contentType(MediaType.APPLICATION_JSON).content(body))
				.andExpect(status().isOk()).andReturn().getResponse().getContentAsString());
		// The whole answer is the assertion message, so a failing code shows the full body.
		assertEquals(answer.toString(), 0, answer.get("code").asInt());
		assertEquals(Task.State.DONE, awaitEnd(answer.get("response").asText()).getState());
		assertFalse(Files.exists(docs.resolve("stray.txt")));
		// keep.txt was listed but not selected and must survive, which shows the removal follows
		// the selection rather than the listing.
		assertTrue(Files.exists(docs.resolve("keep.txt")));
	}
}
