/*
 * Checks the scene converter task, which turns one .rcp file in the project's recap folder into
 * one .pvz file per scene. Programs are found through a properties file named by
 * REGISTRY_FILE_PROPERTY, whose RECAP_PATH entry points at a one-byte recap.exe. The decap.exe
 * script in the same folder lists two scenes when called with --list and otherwise writes into its
 * fourth argument.
 */
package co.melnoria.plantview.web.tasks;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.get;
import static org.springframework.test.web.servlet.result.MockMvcResultMatchers.view;

import co.melnoria.plantview.local.components.io.autodesk.RecapWindowRegistry;
import co.melnoria.plantview.local.components.io.registry.RegistryLookup;
import co.melnoria.tasks.domain.Task;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.stream.Stream;

import org.junit.Test;

public class RecapJobTest extends TaskJobsSupport {

	@Test
	public void converterTurnsEveryRecapSceneIntoPvz() throws Exception {
		writerSession();
		Path root = Files.createTempDirectory("g3");
		String projectId = createProject(root);
		Path scans = Files.createDirectories(root.resolve(projectId).resolve("recap"));
		Files.write(scans.resolve("site.rcp"), "rcp".getBytes(StandardCharsets.UTF_8));
		Path programs = Files.createDirectories(root.resolve("ReCap"));
		Files.write(programs.resolve("recap.exe"), new byte[1]);
		Path decap = programs.resolve("decap.exe");
		// The script tells its two kinds of call apart by the first argument alone.
		Files.write(decap, ("#!/bin/sh\nif [ \"$1\" = \"--list\" ]; then printf 'north\\nsouth\\n'; else printf PVZ1 > \"$4\"; fi\n")
				.getBytes(StandardCharsets.UTF_8));
		decap.toFile().setExecutable(true);
		Path registry = root.resolve("registry.properties");
		Files.write(registry, (RecapWindowRegistry.RECAP_PATH + "=" + programs.resolve("recap.exe")).getBytes(StandardCharsets.ISO_8859_1));
		System.setProperty(RegistryLookup.REGISTRY_FILE_PROPERTY, registry.toString());
		assertEquals(Task.State.DONE, awaitEnd(startTask("analyzer", projectId)).getState());

		String taskId = startTask("recap-converter", projectId);
		assertEquals(Task.State.DONE, awaitEnd(taskId).getState());
		try (Stream<Path> files = Files.list(scans)) {
			// The two scenes from --list, north and south, give two .pvz files. The count takes
			// any file whose name ends in .pvz.
			assertEquals(2, files.filter(f -> f.toString().endsWith(".pvz")).count());
		}
		mvc.perform(get("/recap-converter/" + projectId + "/" + taskId).session(session)).andExpect(view().name("recap_converter_console"));
	}
}
