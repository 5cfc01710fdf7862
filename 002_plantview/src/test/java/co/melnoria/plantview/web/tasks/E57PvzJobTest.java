/*
 * Checks the E57-to-PVZ compressor task. An anonymous session is redirected to the access-denied
 * page, while a writer with the scan module role gets a .pvz file next to each analysed .e57 scan.
 * The external compressor is a shell script, named through the COMPRESSOR_PATH system property,
 * that writes PVZ1 into its third argument. The analyzer runs first so that the scan is analysed
 * when the compressor starts.
 */
package co.melnoria.plantview.web.tasks;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.springframework.security.test.web.servlet.request.SecurityMockMvcRequestPostProcessors.csrf;
import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.get;
import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.post;
import static org.springframework.test.web.servlet.result.MockMvcResultMatchers.redirectedUrl;
import static org.springframework.test.web.servlet.result.MockMvcResultMatchers.view;

import co.melnoria.plantview.local.components.e57pvz.engine.E57PvzEngineTest;
import co.melnoria.plantview.local.components.e57pvz.io.ExternalE57PvzHandler;
import co.melnoria.plantview.local.security.UserPrincipal;
import co.melnoria.tasks.domain.Task;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;

import org.junit.Test;

public class E57PvzJobTest extends TaskJobsSupport {

	@Test
	public void withoutScanModuleTheCompressorIsRefused() throws Exception {
		// The anonymous session has no roles, so the scan module role is missing. The refusal
		// arrives as a redirect rather than an error status.
		mvc.perform(post("/e57pvz-compressor/any").session(anonymousSession()).with(csrf()))
				.andExpect(redirectedUrl("/errors/errorAccessDenied"));
	}

	@Test
	public void compressorTurnsTheAnalysedE57ScansIntoPvz() throws Exception {
		writerSession(UserPrincipal.ROLE_SCAN_MODULE);
		Path root = Files.createTempDirectory("g4");
		String projectId = createProject(root);
		Path scans = Files.createDirectories(root.resolve(projectId).resolve("scans"));
		Files.write(scans.resolve("alpha.e57"), E57PvzEngineTest.e57File("Scan A"));
		Path compressor = root.resolve("compress.sh");
		// The script ignores its input and writes four fixed bytes to $3. The byte comparison
		// below therefore checks only that the task called it with the .pvz output path in that
		// position.
		Files.write(compressor, "#!/bin/sh\nprintf PVZ1 > \"$3\"\n".getBytes(StandardCharsets.UTF_8));
		compressor.toFile().setExecutable(true);
		System.setProperty(ExternalE57PvzHandler.COMPRESSOR_PATH, compressor.toString());
		assertEquals(Task.State.DONE, awaitEnd(startTask("analyzer", projectId)).getState());

		String taskId = startTask("e57pvz-compressor", projectId);
		assertEquals(Task.State.DONE, awaitEnd(taskId).getState());
		assertArrayEquals("PVZ1".getBytes(StandardCharsets.US_ASCII), Files.readAllBytes(scans.resolve("alpha.pvz")));
		mvc.perform(get("/e57pvz-compressor/" + projectId + "/" + taskId).session(session)).andExpect(view().name("e57pvz_compressor_console"));
	}
}
