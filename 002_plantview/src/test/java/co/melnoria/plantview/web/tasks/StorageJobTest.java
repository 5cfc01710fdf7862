/*
 * Checks that a project known only to this workspace, with no cloud copy, is refused by both
 * storage managers. The writer session and project come from the shared support class.
 */
package co.melnoria.plantview.web.tasks;

import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.get;
import static org.springframework.test.web.servlet.result.MockMvcResultMatchers.redirectedUrl;

import java.nio.file.Files;

import org.junit.Test;

public class StorageJobTest extends TaskJobsSupport {

	/** Storage needs the cloud copy of the project: a project only on this workspace (offline) is refused. */
	@Test
	public void storageManagersRefuseAProjectWithoutItsCloudCopy() throws Exception {
		writerSession();
		String projectId = createProject(Files.createTempDirectory("g5"));
		// The refusal arrives as a redirect to the access-denied page, not as an error status;
		// upload and download are checked separately because each manager makes its own check.
		mvc.perform(get("/storage/upload/" + projectId).session(session)).andExpect(redirectedUrl("/errors/errorAccessDenied"));
		mvc.perform(get("/storage/download/" + projectId).session(session)).andExpect(redirectedUrl("/errors/errorAccessDenied"));
	}
}
