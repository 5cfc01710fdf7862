/*
 * Runs the analyzer task end to end through TaskJobsSupport: PNG files written into a project's
 * photos folder become bucket elements, and a second run with complete and deleteMissing updates
 * changed ones and removes missing ones. It also checks that the analyzer console shows a task
 * only under its own project and that the project's ajax listing names the task id. Each run is
 * started by startTask and waited on with awaitEnd before AnalyzerProjectService builds the
 * snapshot that is read.
 */
package co.melnoria.plantview.web.tasks;

import static org.junit.Assert.assertEquals;
import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.get;
import static org.springframework.test.web.servlet.result.MockMvcResultMatchers.content;
import static org.hamcrest.CoreMatchers.containsString;
import static org.springframework.test.web.servlet.result.MockMvcResultMatchers.status;
import static org.springframework.test.web.servlet.result.MockMvcResultMatchers.view;

import co.melnoria.plantview.local.components.analyzer.service.AnalyzerProjectService;
import co.melnoria.projects.domain.BucketElement;
import co.melnoria.tasks.domain.Task;

import java.awt.image.BufferedImage;
import java.nio.file.Files;
import java.nio.file.Path;

import javax.imageio.ImageIO;

import org.junit.Test;
import org.springframework.beans.factory.annotation.Autowired;

public class AnalyzerJobTest extends TaskJobsSupport {

	@Autowired
	private AnalyzerProjectService analyzerProjectService;

	private String analyze(String projectId, String... params) throws Exception {
		// Extra params are passed through as name/value pairs, for example "complete", "true".
		return startTask("analyzer", projectId, params);
	}

	private BucketElement element(String projectId, String name) {
		// A new snapshot is built on each call, so it reflects the latest run; the element is
		// matched by its id hash equal to the file name, and null means none matched, which the
		// last assertion relies on for the deleted file.
		return analyzerProjectService.buildEngineProjectSnapshot(accountId, projectId).getElements().values().stream()
				.filter(be -> name.equals(be.getId().getHash())).findFirst().orElse(null);
	}

	@Test
	public void analyzerAddsThenUpdatesAndDeletesElements() throws Exception {
		writerSession();
		Path root = Files.createTempDirectory("g1");
		String projectId = createProject(root);
		// The analyzer reads images from this photos folder inside the project's directory.
		Path photos = Files.createDirectories(root.resolve(projectId).resolve("photos"));
		// Widths 4 and 2 are distinct, and a.png is later rewritten at width 40, so the width
		// check tells a first-run element from an updated one.
		ImageIO.write(new BufferedImage(4, 3, BufferedImage.TYPE_INT_RGB), "png", photos.resolve("a.png").toFile());
		ImageIO.write(new BufferedImage(2, 2, BufferedImage.TYPE_INT_RGB), "png", photos.resolve("b.png").toFile());

		String taskId = analyze(projectId);
		assertEquals(Task.State.DONE, awaitEnd(taskId).getState());
		assertEquals(4L, (long) element(projectId, "a.png").getDimension().getWidth());
		mvc.perform(get("/analyzer/" + projectId + "/" + taskId).session(session)).andExpect(view().name("analyzer_console"));
		// a task of another project is not shown as this project's analysis
		String otherTaskId = analyze(createProject(root));
		awaitEnd(otherTaskId);
		// Asking for that task under this project id redirects to the owned project list instead
		// of opening the console.
		mvc.perform(get("/analyzer/" + projectId + "/" + otherTaskId).session(session))
				.andExpect(view().name("redirect:/projects/list_owned"));
		mvc.perform(get("/ajax/controller/analyzer/" + projectId).session(session)).andExpect(status().isOk())
				.andExpect(content().string(containsString(taskId)));

		// After a.png becomes 40x30 and b.png is deleted, the run with complete=true and
		// deleteMissing=true must change a.png's width from 4 to 40 and drop b.png's element.
		ImageIO.write(new BufferedImage(40, 30, BufferedImage.TYPE_INT_RGB), "png", photos.resolve("a.png").toFile());
		Files.delete(photos.resolve("b.png"));
		assertEquals(Task.State.DONE, awaitEnd(analyze(projectId, "complete", "true", "deleteMissing", "true")).getState());
		assertEquals(40L, (long) element(projectId, "a.png").getDimension().getWidth());
		assertEquals(null, element(projectId, "b.png"));
	}
}
