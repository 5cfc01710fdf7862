/*
 * Runs the server's project jobs with a session that already holds a signed-in principal for
 * account acc-1, with publish, export and import roles and an ONLINE network status. A .proj
 * package is published through cross-server-connection and downloaded into a folder. Its
 * description is edited and checked in, the local copy is deleted and downloaded again, and the
 * project is renamed and deleted on the server. Further tests cover refresh after a check-in, the
 * download-all analysis and the download-all task. listed() rebuilds the merged cloud-and-local
 * listing for each check. All tests share the account, so folders left by one test can be seen by
 * another test's download-all.
 */
package co.melnoria.plantview.web;

import static co.melnoria.plantview.web.ProjectExchangeJobsTest.code;
import static co.melnoria.plantview.web.ProjectExchangeJobsTest.json;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.springframework.security.test.web.servlet.request.SecurityMockMvcRequestPostProcessors.csrf;
import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.delete;
import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.fileUpload;
import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.get;
import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.post;
import static org.springframework.test.web.servlet.result.MockMvcResultMatchers.redirectedUrl;
import static org.springframework.test.web.servlet.result.MockMvcResultMatchers.status;
import static org.springframework.test.web.servlet.result.MockMvcResultMatchers.view;

import co.melnoria.plantview.api.client.network.NetworkMonitor;
import co.melnoria.plantview.api.client.network.NetworkStatus;
import co.melnoria.plantview.api.client.network.NetworkStatusTestAccess;
import co.melnoria.plantview.local.components.ProjectMerged;
import co.melnoria.plantview.local.components.domain.Identity;
import co.melnoria.plantview.local.components.downloadall.domain.DownloadAllTask;
import co.melnoria.plantview.local.components.downloadall.domain.DownloadAllTaskProject;
import co.melnoria.plantview.local.components.downloadall.service.DownloadAllTaskProjectService;
import co.melnoria.plantview.local.components.downloadall.service.DownloadAllProjectService;
import co.melnoria.plantview.local.components.exchange.PackageService;
import co.melnoria.plantview.local.components.service.IdentityService;
import co.melnoria.components.rest.ResponeStatus;
import co.melnoria.plantview.api.client.projects.ProjectEndPointClient;
import co.melnoria.projects.data.movement.ImportType;
import co.melnoria.plantview.local.components.service.ProjectService;
import co.melnoria.plantview.local.components.service.ServerModeInfoService;
import co.melnoria.plantview.local.online.ServerMode;
import co.melnoria.plantview.local.online.ServerModeContextHolder;
import co.melnoria.plantview.local.security.SecurityEncoder;
import co.melnoria.plantview.local.security.UserPrincipal;
import co.melnoria.tasks.domain.Task;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Arrays;
import java.util.UUID;

import org.junit.Before;
import org.junit.Test;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.http.MediaType;
import org.springframework.mock.web.MockHttpServletRequest;
import org.springframework.mock.web.MockHttpSession;
import org.springframework.mock.web.MockMultipartFile;
import org.springframework.security.core.context.SecurityContextImpl;
import org.springframework.security.web.context.HttpSessionSecurityContextRepository;

/**
 * The server's project jobs behind the regular sign-in: the test puts the stand-in's account in place
 * as the sign-in would store it, with an online network status; the cloud calls then reach the
 * central server's stand-in.
 */
public class ProjectServerJobsTest extends WebAppTestSupport {

	/**
	 * The network status, the local project rows and the merged-project cache are all looked up by
	 * this account id, so every test uses the same one.
	 */
	private static final String ACCOUNT = "acc-1";

	@Autowired
	private IdentityService identityService;
	@Autowired
	private SecurityEncoder securityEncoder;
	@Autowired
	private NetworkMonitor networkMonitor;
	@Autowired
	private ProjectService projectService;
	@Autowired
	private ProjectEndPointClient projectEndPoint;
	@Autowired
	private PackageService packageService;
	@Autowired
	private ServerModeInfoService serverModeInfoService;
	@Autowired
	private DownloadAllTaskProjectService downloadAllTaskProjectService;

	private Identity identity;
	private MockHttpSession session;

	@Before
	public void signIn() {
		// Before each test the identity is built as a sign-in would leave it: its password is
		// encoded by the application's SecurityEncoder, and synchronizeIdentity stores it so the
		// services find the account.
		identity = new Identity();
		identity.setAccountId(ACCOUNT);
		identity.setUsername("user@example.com");
		identity.setPassword(securityEncoder.encode("secret"));
		identity.setCompanyId("cmp1");
		identity.setCompanyName("Example company");
		identity.setProfileId("");
		identity.setAuthorities(Arrays.asList("ROLE_READER", "ROLE_SHOW_CONTROLS", "ROLE_CREATE_PROJECT", "ROLE_PUBLISH_PROJECT",
				"ROLE_EXPORT_PROJECT", "ROLE_IMPORT_PROJECT"));
		identityService.synchronizeIdentity(identity);
		UserPrincipal principal = new UserPrincipal(identity);
		principal.setAuthenticated(true);
		// The security context is stored in the session under the key
		// HttpSessionSecurityContextRepository reads. Every request made with this session is
		// therefore authenticated without going through /auth/login.
		SecurityContextImpl context = new SecurityContextImpl();
		context.setAuthentication(principal);
		session = new MockHttpSession(wac.getServletContext());
		session.setAttribute(HttpSessionSecurityContextRepository.SPRING_SECURITY_CONTEXT_KEY, context);
		// Registering ONLINE for the account before each test lets the controllers take the cloud
		// path from the first request.
		NetworkStatusTestAccess.put(networkMonitor, ACCOUNT, NetworkStatus.Status.ONLINE);
	}

	/** The cloud list merged with the local copies, as the home page builds it when online. */
	private ProjectMerged listed(String projectId) throws Exception {
		// The status is registered again on each listing, and the NetworkStatus returned is what
		// listProjectOwned receives. A fresh server mode is set for the call and reset in the
		// finally, so it does not stay on the thread.
		NetworkStatus online = NetworkStatusTestAccess.put(networkMonitor, ACCOUNT, NetworkStatus.Status.ONLINE);
		ServerModeContextHolder.setServerMode(new ServerMode(new MockHttpServletRequest(), serverModeInfoService));
		try {
			ProjectService.ProjectMergedResponse response = projectService.listProjectOwned(identity, online);
			// Requiring hasError to be false makes a failed cloud call fail the test here rather
			// than later as a missing project.
			assertFalse(response.hasError());
			// Returns null when the id is not listed, which the deletion checks below rely on.
			return response.getProjects().stream().filter(p -> p.getId().equals(projectId)).findFirst().orElse(null);
		} finally {
			ServerModeContextHolder.resetServerMode();
		}
	}

	private String publish(String name, String folder) throws Exception {
		// The package gets a random project id, but callers use only the id read from /response/id
		// of the server's answer.
		byte[] pkg = ProjectExchangeJobsTest.projectPackage(packageService, UUID.randomUUID().toString(), name, folder, "cmp1");
		// The cross-server-connection upload expects the package in a multipart part named
		// metaData.
		return json(mvc.perform(fileUpload("/ajax/controller/projects/cross-server-connection")
				.file(new MockMultipartFile("metaData", "p.proj", null, pkg)).session(session).with(csrf()))
				.andExpect(code(0)).andReturn()).at("/response/id").asText();
	}

	private void download(String projectId, Path base) throws Exception {
		// Posts the project id and a base folder. The only check here is the redirect to the owned
		// list; the tests check the folder and the local row themselves.
		mvc.perform(post("/projects/download").session(session).with(csrf()).param("projectId", projectId)
				.param("projectPath", base.toString())).andExpect(redirectedUrl("/projects/list_owned"));
	}

	@Test
	public void publishedProjectIsDownloadedBackWhole() throws Exception {
		String name = "C2 " + UUID.randomUUID();
		String folder = "c2-" + UUID.randomUUID().toString().substring(0, 8);
		// The same as publish(), except that the uploaded file is named after the folder plus
		// .proj.
		byte[] pkg = ProjectExchangeJobsTest.projectPackage(packageService, UUID.randomUUID().toString(), name, folder, "cmp1");
		String id = json(mvc.perform(fileUpload("/ajax/controller/projects/cross-server-connection")
				.file(new MockMultipartFile("metaData", folder + ".proj", null, pkg)).session(session).with(csrf()))
				.andExpect(code(0)).andReturn()).at("/response/id").asText();

		ProjectMerged merged = listed(id);
		// Before any download, the project exists only in the cloud and the merged entry offers a
		// download path.
		assertTrue(merged.canDownloadPath());
		Path base = Files.createTempDirectory(ROOT, "c2");
		download(id, base);
		assertTrue(Files.isDirectory(base.resolve(folder)));
		merged = listed(id);
		// After the download the entry has a local part, and publishing it is now offered.
		assertNotNull(merged.local());
		assertTrue(merged.canPublish());

		// edit the description, then publish it
		mvc.perform(get("/editor/" + id + "/description").session(session)).andExpect(view().name("description_editor"));
		// The description is saved as JSON holding the id and the HTML, then read back from
		// /response/description of the description endpoint to prove it was stored.
		mvc.perform(post("/ajax/controller/projects/description").session(session).with(csrf())
				.contentType(MediaType.APPLICATION_JSON).content("{\"id\":\"" + id + "\",\"description\":\"<p>Published</p>\"}"))
				.andExpect(code(0));
		assertEquals("<p>Published</p>", json(mvc.perform(get("/ajax/controller/projects/description/" + id).session(session))
				.andReturn()).at("/response/description").asText());
		// The check-in uses REPLACE with a message and redirects to the owned list. The flash
		// map's text must contain type=success, since the outcome shows only there.
		mvc.perform(post("/projects/checkin").session(session).with(csrf()).param("projectId", id).param("importType", "REPLACE")
				.param("message", "first")).andExpect(redirectedUrl("/projects/list_owned"))
				.andExpect(r -> assertTrue(r.getFlashMap().toString().contains("type=success")));
		// A successful check-in gives the cloud entry a check-in date.
		assertNotNull(listed(id).cloud().getCheckinDate());

		// the local copy goes; the published version comes back whole
		mvc.perform(delete("/ajax/controller/projects").session(session).with(csrf()).contentType(MediaType.APPLICATION_JSON)
				.content("{\"projectId\":\"" + id + "\",\"deletePath\":false}")).andExpect(code(0));
		// deletePath false removes the local row; both the service and the merged listing must
		// then show no local copy.
		assertNull(projectService.selectLocalProject(ACCOUNT, id));
		assertNull(listed(id).local());
		// Downloading into a second fresh folder must bring back the name and the checked-in
		// description, showing they came from the server.
		download(id, Files.createTempDirectory(ROOT, "c2again"));
		assertEquals(name, projectService.selectLocalProject(ACCOUNT, id).getName());
		assertEquals("<p>Published</p>", projectService.selectProjectDescription(ACCOUNT, id).getDescription());

		// rename it on the server, then delete it there and here
		listed(id);
		// With an id in the body, the editor endpoint renames the project instead of creating one,
		// and the next listing shows the new name in the cloud entry.
		mvc.perform(post("/ajax/controller/projects/editor").session(session).with(csrf()).contentType(MediaType.APPLICATION_JSON)
				.content("{\"id\":\"" + id + "\",\"name\":\"" + name + " renamed\"}")).andExpect(code(0));
		assertEquals(name + " renamed", listed(id).cloud().getName());
		// DELETE on the editor endpoint removes the project on the server; the two checks after it
		// show that the listing and the local row are both gone.
		mvc.perform(delete("/ajax/controller/projects/editor").session(session).with(csrf()).contentType(MediaType.APPLICATION_JSON)
				.content("{\"projectId\":\"" + id + "\",\"deletePath\":false}")).andExpect(code(0));
		assertNull(listed(id));
		assertNull(projectService.selectLocalProject(ACCOUNT, id));
	}

	@Test
	public void refreshAfterPublishLeavesTheProjectUpToDate() throws Exception {
		String id = publish("C2 refresh " + UUID.randomUUID(), "c2r-" + UUID.randomUUID().toString().substring(0, 8));
		assertTrue(listed(id).canDownloadPath());
		download(id, Files.createTempDirectory(ROOT, "c2r"));
		assertTrue(listed(id).canPublish());
		mvc.perform(post("/projects/checkin").session(session).with(csrf()).param("projectId", id).param("importType", "REPLACE")
				.param("message", "refresh")).andExpect(redirectedUrl("/projects/list_owned"));
		// Refresh with REPLACE after the check-in. Afterwards the cached merged entry's cloud
		// check-in date must equal the local row's, and synchronizing must not be offered by
		// either the cache or a fresh listing.
		mvc.perform(post("/ajax/controller/projects/refresh/" + id).session(session).with(csrf())
				.param("importType", "REPLACE")).andExpect(code(0));
		ProjectMerged merged = projectService.projectMergedFromCache(ACCOUNT, id);
		assertEquals(merged.cloud().getCheckinDate(), projectService.selectLocalProject(ACCOUNT, id).getCheckinDate());
		assertFalse(merged.canSynchronize());
		assertFalse(listed(id).canSynchronize());

		// a check-in made from another workspace: the next listing offers to synchronize
		Thread.sleep(5);
		// The upload goes straight through ProjectEndPointClient: it downloads the current content
		// and uploads it back with REPLACE and the message elsewhere. The server thus holds a
		// check-in the local copy has not seen, and the 5 ms pause keeps its time apart from the
		// refreshed one.
		assertTrue(ResponeStatus.isOK(projectEndPoint.upload(ACCOUNT, id, projectEndPoint.download(ACCOUNT, id).getResponse(), ImportType.REPLACE, "elsewhere")));
		assertTrue(listed(id).canSynchronize());
	}

	@Test
	public void editorCreatesAProjectAndDownloadAllFindsItsFolder() throws Exception {
		// A random folder name under ROOT keeps this project apart from other runs; this request
		// sends the path under the key folder, not folderPath.
		Path folder = Files.createDirectories(ROOT.resolve("c9-" + UUID.randomUUID()));
		String id = json(mvc.perform(post("/ajax/controller/projects/editor").session(session).with(csrf())
				.contentType(MediaType.APPLICATION_JSON)
				.content("{\"name\":\"C5 created\",\"folder\":\"" + folder + "\"}")).andExpect(code(0)).andReturn())
				.at("/response/id").asText();
		assertTrue(listed(id).canDownloadPath());

		// the analysis finds the project's folder
		DownloadAllProjectService.DownloadAllAnalysis analysis = (DownloadAllProjectService.DownloadAllAnalysis) mvc
				.perform(get("/ajax/controller/projects/downloadall").session(session)).andExpect(status().isOk())
				.andExpect(view().name("project_download_all")).andReturn().getModelAndView().getModel().get("analysis");
		// The analysis is read from the view's analysis model attribute. It must list the new
		// project, and the path it proposes for it is the parent of the folder given at creation.
		assertTrue(analysis.getDownloadables().stream().anyMatch(m -> m.getId().equals(id)));
		assertEquals(folder.getParent().toAbsolutePath().toString(), analysis.getPathToString(id));
		Files.delete(folder); // no longer found by the download-all run of the other test
	}

	@Test
	public void downloadAllBringsTwoPublishedProjectsIntoAnEmptyFolder() throws Exception {
		// An empty temporary base folder, so the analysis finds nothing there except the two
		// projects published below.
		Path base = Files.createTempDirectory(ROOT, "c9all");
		String[] ids = new String[2];
		for (int i = 0; i < 2; i++) {
			// Each project's folder value is the full path of a subfolder p0 or p1 created under
			// base, so the analysis is expected to propose base for both.
			ids[i] = publish("C9 all " + i + " " + UUID.randomUUID(), Files.createDirectory(base.resolve("p" + i)).toString());
			assertTrue(listed(ids[i]).canDownloadPath());
		}
		DownloadAllProjectService.DownloadAllAnalysis analysis = (DownloadAllProjectService.DownloadAllAnalysis) mvc
				.perform(get("/ajax/controller/projects/downloadall").session(session)).andExpect(view().name("project_download_all"))
				.andReturn().getModelAndView().getModel().get("analysis");
		for (String id : ids) {
			assertEquals(base.toString(), analysis.getPathToString(id));
		}
		// Starting download-all redirects to the owned list with no alert_message in the flash
		// map.
		mvc.perform(post("/projects/downloadall").session(session).with(csrf())).andExpect(redirectedUrl("/projects/list_owned"))
				.andExpect(r -> assertNull(r.getFlashMap().get("alert_message")));
		// The task runs in the background. The account's last task of type PRJDOWNLOADALL is
		// polled every 100 ms, at most 600 times or about a minute, until it has an end date.
		DownloadAllTask task = downloadAllTaskProjectService.selectLastTask(ACCOUNT, "PRJDOWNLOADALL");
		for (int i = 0; i < 600 && task.getEndDate() == null; i++) {
			Thread.sleep(100);
			task = downloadAllTaskProjectService.selectTask(task.getId());
		}
		// The task's own message is the failure text. The task must end DONE with both the target
		// total and the done count at 2.
		assertEquals(task.getMessage(), Task.State.DONE, task.getState());
		assertEquals(Integer.valueOf(2), task.getTargetTotal());
		assertEquals(Integer.valueOf(2), task.getTargetDone());
		for (String id : ids) {
			// Each project must appear in the task as DONE and must then have a local copy in the
			// listing.
			assertTrue(task.getProjects().stream().anyMatch(p -> p.getId().getProjectId().equals(id)
					&& p.getState() == DownloadAllTaskProject.State.DONE));
			assertNotNull(listed(id).local());
		}
		assertTrue(Files.isDirectory(base.resolve("p0")) && Files.isDirectory(base.resolve("p1")));
	}
}
