/*
 * Starts a long-running compression task and checks that it can be polled and cancelled exactly
 * once. An e57 scan is analysed first, since the compressor works on the analysed project. The
 * external compressor is then replaced by a shell script that sleeps, so the task is still running
 * when it is polled and cancelled. Cancel answers are compared by their JSON code field.
 */
package co.melnoria.plantview.web.tasks;

import static org.junit.Assert.assertEquals;
import static org.springframework.security.test.web.servlet.request.SecurityMockMvcRequestPostProcessors.csrf;
import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.delete;
import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.get;
import static org.springframework.test.web.servlet.result.MockMvcResultMatchers.status;

import co.melnoria.plantview.local.components.e57pvz.engine.E57PvzEngineTest;
import co.melnoria.plantview.local.components.e57pvz.io.ExternalE57PvzHandler;
import co.melnoria.plantview.local.security.UserPrincipal;
import co.melnoria.tasks.domain.Task;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;

import org.junit.Test;
import org.springframework.test.web.servlet.RequestBuilder;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;

public class TasksJobTest extends TaskJobsSupport {

	/**
	 * Every ajax answer must have status 200; outcomes are told apart only by the code field in
	 * the body.
	 */
	private JsonNode json(RequestBuilder request) throws Exception {
		return new ObjectMapper().readTree(mvc.perform(request).andExpect(status().isOk()).andReturn().getResponse().getContentAsString());
	}

	@Test
	public void aRunningTaskIsPolledAndCancelledOnce() throws Exception {
		// The scan module role is added to the writer's roles for this test.
		writerSession(UserPrincipal.ROLE_SCAN_MODULE);
		Path root = Files.createTempDirectory("g6");
		String projectId = createProject(root);
		Path scans = Files.createDirectories(root.resolve(projectId).resolve("scans"));
		Files.write(scans.resolve("slow.e57"), E57PvzEngineTest.e57File("Slow"));
		// The analysis must end DONE before compression can start on the scan.
		assertEquals(Task.State.DONE, awaitEnd(startTask("analyzer", projectId)).getState());
		Path compressor = root.resolve("slow.sh");
		// The script just sleeps for 60 seconds, which is longer than the test needs, so the task
		// stays running until it is cancelled.
		Files.write(compressor, "#!/bin/sh\nexec sleep 60\n".getBytes(StandardCharsets.UTF_8));
		compressor.toFile().setExecutable(true);
		// This is a system-wide property, so it stays set for anything else in the same JVM.
		System.setProperty(ExternalE57PvzHandler.COMPRESSOR_PATH, compressor.toString());

		String taskId = startTask("e57pvz-compressor", projectId);
		JsonNode polled = json(get("/ajax/controller/tasks/" + taskId).session(session));
		assertEquals("E57PVZ", polled.get("response").get("name").asText());
		String cancel = "/ajax/controller/tasks/" + projectId + "/" + taskId;
		// The first cancel returns code 0, and the task then ends as CANCELLED.
		assertEquals(0, json(delete(cancel).session(session).with(csrf())).get("code").asInt());
		assertEquals(Task.State.CANCELLED, awaitEnd(taskId).getState());
		// Cancelling a task that has already ended returns a different code; an unknown task id
		// returns yet another.
		assertEquals(4, json(delete(cancel).session(session).with(csrf())).get("code").asInt());
		assertEquals(12, json(delete("/ajax/controller/tasks/" + projectId + "/none").session(session).with(csrf())).get("code").asInt());
	}
}
