/*
 * Runs a full storage round trip through the web layer against a real FTP server on the loopback
 * address. The class setup starts the server on a free port, writes that port into the central
 * settings and restarts the central server so it reads the new value. The single test then builds
 * a signed-in session and registers a project centrally. It downloads the project to a temporary
 * folder, writes random files, analyses them and registers one storage element per bucket element.
 * It uploads through the storage manager, deletes the local files, downloads them again and
 * compares bytes. Each task is started over ajax and polled until it ends.
 */
package co.melnoria.plantview.web.tasks;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.springframework.security.test.web.servlet.request.SecurityMockMvcRequestPostProcessors.csrf;
import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.fileUpload;
import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.get;
import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.post;
import static org.springframework.test.web.servlet.result.MockMvcResultMatchers.redirectedUrl;
import static org.springframework.test.web.servlet.result.MockMvcResultMatchers.status;
import static org.springframework.test.web.servlet.result.MockMvcResultMatchers.view;

import co.melnoria.plantview.api.client.network.NetworkMonitor;
import co.melnoria.plantview.api.client.network.NetworkStatus;
import co.melnoria.plantview.api.client.network.NetworkStatusTestAccess;
import co.melnoria.plantview.local.components.analyzer.engine.AnalysisOptions;
import co.melnoria.plantview.local.components.domain.Identity;
import co.melnoria.plantview.local.components.exchange.PackageService;
import co.melnoria.plantview.local.components.service.ProjectAnalyzerService;
import co.melnoria.plantview.local.components.service.ProjectElementService;
import co.melnoria.plantview.local.components.service.ProjectService;
import co.melnoria.plantview.local.components.service.ServerModeInfoService;
import co.melnoria.plantview.local.components.storage.StorageApiClient;
import co.melnoria.plantview.local.online.ServerMode;
import co.melnoria.plantview.local.online.ServerModeContextHolder;
import co.melnoria.plantview.local.security.UserPrincipal;
import co.melnoria.plantview.stub.central.CentralServerStub;
import co.melnoria.plantview.web.WebAppTestSupport;
import co.melnoria.plantview.web.integration.StubAccount;
import co.melnoria.projects.data.movement.DataSet;
import co.melnoria.projects.data.movement.DataType;
import co.melnoria.projects.domain.BucketElement;
import co.melnoria.storage.domain.StorageElement;
import co.melnoria.tasks.domain.Task;
import co.melnoria.tasks.service.TaskService;

import java.net.ServerSocket;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Arrays;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Random;
import java.util.UUID;
import java.util.stream.Collectors;

import org.apache.ftpserver.FtpServer;
import org.apache.ftpserver.FtpServerFactory;
import org.apache.ftpserver.listener.ListenerFactory;
import org.apache.ftpserver.usermanager.impl.BaseUser;
import org.apache.ftpserver.usermanager.impl.WritePermission;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.http.MediaType;
import org.springframework.mock.web.MockHttpServletRequest;
import org.springframework.mock.web.MockHttpSession;
import org.springframework.mock.web.MockMultipartFile;
import org.springframework.security.core.context.SecurityContextImpl;
import org.springframework.security.web.context.HttpSessionSecurityContextRepository;
import org.springframework.test.web.servlet.ResultActions;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;

/**
 * The stand-in's account uploads its project's files to the company's FTP storage (Apache FtpServer on
 * 127.0.0.1), loses them locally and downloads them back, through the storage managers and their ajax calls.
 */
public class StorageRoundTripTest extends WebAppTestSupport {

	/**
	 * Shared by every test in the class; started once in the class setup and stopped after all
	 * tests.
	 */
	private static FtpServer ftp;
	/**
	 * FTP home of the storage user; uploaded files land under data/<folder> here, matching the
	 * dataPath sent when the project is registered.
	 */
	private static Path storageHome;

	@Autowired
	private NetworkMonitor networkMonitor;
	@Autowired
	private ServerModeInfoService serverModeInfoService;
	@Autowired
	private ProjectService projectService;
	@Autowired
	private PackageService packageService;
	@Autowired
	private ProjectAnalyzerService analyzerService;
	@Autowired
	private ProjectElementService elementService;
	@Autowired
	private StorageApiClient storageApiClient;
	@Autowired
	private TaskService taskService;

	/** The stand-in reads its settings at start: company cmp1's FTP storage is pointed at this server. */
	@BeforeClass
	public static void startStorage() throws Exception {
		int port;
		// Port 0 asks the OS for a free port; the socket is closed at once so only the number is
		// kept and handed to the FTP listener.
		try (ServerSocket s = new ServerSocket(0)) {
			port = s.getLocalPort();
		}
		// Placed under ROOT so the FTP files sit beside the rest of the test data.
		storageHome = Files.createTempDirectory(ROOT, "ftp");
		FtpServerFactory factory = new FtpServerFactory();
		ListenerFactory listener = new ListenerFactory();
		listener.setServerAddress("127.0.0.1");
		listener.setPort(port);
		factory.addListener("default", listener.createListener());
		BaseUser user = new BaseUser();
		user.setName("storage");
		user.setPassword("storage");
		user.setHomeDirectory(storageHome.toString());
		// The upload writes files, so the user needs write permission in addition to its home
		// folder.
		user.setAuthorities(Collections.singletonList(new WritePermission()));
		factory.getUserManager().save(user);
		ftp = factory.createServer();
		ftp.start();
		Path central = ROOT.resolve("central");
		Path settings = central.resolve("settings.properties");
		// Multiline mode lets ^ and $ match each line, so only the storage port line of company
		// cmp1 is rewritten and the other settings stay as they are.
		String text = new String(Files.readAllBytes(settings), StandardCharsets.UTF_8)
				.replaceAll("(?m)^company\\.cmp1\\.storage\\.port=.*$", "company.cmp1.storage.port=" + port);
		Files.write(settings, text.getBytes(StandardCharsets.UTF_8));
		// The central server reads its settings only when it starts, so it is stopped and
		// restarted on the same port to pick up the new storage port.
		CentralServerStub.stop();
		CentralServerStub.start(CENTRAL_PORT, central);
	}

	@AfterClass
	public static void stopStorage() {
		ftp.stop();
	}

	/**
	 * Parses the raw response body as JSON; the caller decides which fields to read.
	 */
	private JsonNode json(ResultActions result) throws Exception {
		return new ObjectMapper().readTree(result.andReturn().getResponse().getContentAsByteArray());
	}

	/**
	 * Sends the same smart, two-thread options for both the upload and the download action. A code
	 * of 0 is the only accepted answer, and the response field holds the task id.
	 */
	private String startTask(MockHttpSession session, String action, String projectId) throws Exception {
		JsonNode answer = json(mvc.perform(post("/ajax/controller/storage/elements/" + action + "/" + projectId).session(session)
				.with(csrf()).contentType(MediaType.APPLICATION_JSON).content("{\"smart\":true,\"numberOfThreads\":2}")));
		assertEquals(answer.toString(), 0, answer.path("code").asInt());
		String taskId = answer.path("response").asText();
		// Polls at most 300 times, 100 ms apart, for about 30 seconds. The loop does not fail on
		// timeout; callers assert the final state themselves.
		for (int i = 0; i < 300 && !taskService.selectTask(taskId).isTerminated(); i++) {
			Thread.sleep(100);
		}
		return taskId;
	}

	/**
	 * Refreshes the owned-project list so local state follows the central server, with the account
	 * forced online.
	 */
	private void list(Identity identity) throws Exception {
		// The listing needs a server mode bound to the current thread, built here from an empty
		// mock request.
		ServerModeContextHolder.setServerMode(new ServerMode(new MockHttpServletRequest(), serverModeInfoService));
		try {
			assertFalse(projectService.listProjectOwned(identity, NetworkStatusTestAccess.put(networkMonitor, StubAccount.ID,
					NetworkStatus.Status.ONLINE)).hasError());
		} finally {
			// Resetting in finally keeps a failed assertion from leaving the server mode bound to
			// the test thread for later code.
			ServerModeContextHolder.resetServerMode();
		}
	}

	@Test
	public void uploadThenDownloadRestoresTheFiles() throws Exception {
		// Builds the session by hand with the publish role the storage managers need, and marks
		// the account online so the cloud copy can be reached.
		Identity identity = StubAccount.store(wac, false);
		identity.setAuthorities(Arrays.asList("ROLE_READER", UserPrincipal.ROLE_SHOW_CONTROLS, "ROLE_CREATE_PROJECT", "ROLE_PUBLISH_PROJECT"));
		UserPrincipal principal = new UserPrincipal(identity);
		principal.setAuthenticated(true);
		SecurityContextImpl securityContext = new SecurityContextImpl();
		securityContext.setAuthentication(principal);
		MockHttpSession session = new MockHttpSession(wac.getServletContext());
		session.setAttribute(HttpSessionSecurityContextRepository.SPRING_SECURITY_CONTEXT_KEY, securityContext);
		NetworkStatusTestAccess.put(networkMonitor, StubAccount.ID, NetworkStatus.Status.ONLINE);

		// the project on the central server (its dataPath is its folder on the storage), then here in a folder
		String folder = "g5-" + UUID.randomUUID().toString().substring(0, 8);
		// A one-row project data set is packaged as a .proj upload. Its folder name must match the
		// local folder and the FTP path checked later.
		DataSet set = new DataSet();
		set.setProjectId(UUID.randomUUID().toString());
		Map<String, Object> row = new LinkedHashMap<>();
		row.put("name", folder);
		row.put("folder", folder);
		row.put("folder_path", folder);
		row.put("owner_id", StubAccount.COMPANY);
		row.put("create_date", System.currentTimeMillis());
		// These flags are all set to false.
		for (String flag : new String[] { "description_auto_open", "backup_auto", "backup_auto_keep_data", "scan_link" }) {
			row.put(flag, false);
		}
		set.put(DataType.PROJECT, Collections.singletonList(row));
		// The new project id is read from /response/id of the JSON answer.
		String projectId = json(mvc.perform(fileUpload("/ajax/controller/projects/cross-server-connection")
				.file(new MockMultipartFile("metaData", folder + ".proj", null, packageService.buildPackage(set.getProjectId(), set.write())))
				.param("dataPath", "data/" + folder)
				.session(session).with(csrf()))).at("/response/id").asText();
		// Listing before the download makes the newly registered project known locally; listing
		// after it picks up the download.
		list(identity);
		Path base = Files.createTempDirectory(ROOT, "g5");
		mvc.perform(post("/projects/download").session(session).with(csrf()).param("projectId", projectId).param("projectPath", base.toString()))
				.andExpect(redirectedUrl("/projects/list_owned"));
		list(identity);
		// The download places the project in base/<folder>, so the test files are written there.
		Path projectFolder = base.resolve(folder);
		Map<Path, byte[]> files = new LinkedHashMap<>();
		// A fixed seed gives the same bytes on every run. The docs file is 300,000 bytes and the
		// two plans files are 1,000 bytes each.
		Random random = new Random(5);
		for (String name : new String[] { "plans/notes.txt", "plans/readme.txt", "docs/big.txt" }) {
			byte[] content = new byte[name.startsWith("docs") ? 300_000 : 1000];
			random.nextBytes(content);
			Path file = projectFolder.resolve(name);
			Files.createDirectories(file.getParent());
			// Files.write returns the path it wrote, which becomes the map key, so the map holds
			// each file with its expected content.
			files.put(Files.write(file, content), content);
		}
		// Analysis turns the files into bucket elements. It is polled like the storage tasks and
		// must finish DONE, or no elements would be found.
		String analysis = analyzerService.runAnalyzer(StubAccount.ID, projectId, AnalysisOptions.builder().numberOfThreads(2).build());
		for (int i = 0; i < 300 && !taskService.selectTask(analysis).isTerminated(); i++) {
			Thread.sleep(100);
		}
		assertEquals(Task.State.DONE, taskService.selectTask(analysis).getState());

		// the server's storage element per bucket element, not uploaded yet (the stand-in makes none by itself)
		List<BucketElement> elements = elementService.listBucketElement(StubAccount.ID, projectId).stream()
				.filter(be -> be.getName().matches("notes|readme|big")).collect(Collectors.toList());
		// The name filter keeps only the three test files, whose element names are the file names
		// without extension.
		assertEquals(3, elements.size());
		for (BucketElement be : elements) {
			StorageElement se = new StorageElement();
			se.getId().setProjectId(projectId);
			se.getId().setBucketHash(be.getId().getBucketHash());
			se.getId().setBucketElementHash(be.getId().getHash());
			// Each element is registered as not yet uploaded, under its bucket and element hashes,
			// so the upload has three pending items.
			se.setName(be.getId().getHash() + ".dat");
			se.setUploaded(false);
			assertTrue(storageApiClient.storeElement(StubAccount.ID, se).isOk());
		}
		// Listing again brings the new storage elements into local state before the managers open.
		list(identity);

		// the storage managers are offered in the advanced storage mode
		mvc.perform(post("/ajax/controller/settings").session(session).with(csrf()).contentType(MediaType.APPLICATION_JSON)
				.content("{\"storage\":\"ADVANCED\",\"storageNumberOfThreads\":2}")).andExpect(status().isOk());
		// Opening the upload manager only renders its view after the storage mode has been
		// switched to ADVANCED.
		mvc.perform(get("/storage/upload/" + projectId).session(session)).andExpect(view().name("storage_upload_manager"));
		Task upload = taskService.selectTask(startTask(session, "doupload", projectId));
		assertEquals(upload.getMessage(), Task.State.DONE, upload.getState());
		// The server keeps three files under data/<folder>, one per element.
		try (var stored = Files.list(storageHome.resolve("data").resolve(folder))) {
			assertEquals(3, stored.count());
		}
		// The console model's snapshot groups items by state; all three items must be under DONE.
		Map<?, ?> snapshot = (Map<?, ?>) mvc.perform(get("/storage/console/" + projectId + "/" + upload.getId()).session(session))
				.andExpect(view().name("storage_console")).andReturn().getModelAndView().getModel().get("snapshot");
		assertEquals(3, ((List<?>) snapshot.get("DONE")).size());
		// Deleting the local copies makes the download restore them rather than find them already
		// present.
		for (Path file : files.keySet()) {
			Files.delete(file);
		}

		// Refreshes local state before the download manager opens.
		list(identity);
		mvc.perform(get("/storage/download/" + projectId).session(session)).andExpect(view().name("storage_download_manager"));
		Task download = taskService.selectTask(startTask(session, "dodownload", projectId));
		assertEquals(download.getMessage(), Task.State.DONE, download.getState());
		// Byte-for-byte equality, with the path as the message, proves each file came back
		// unchanged.
		for (Map.Entry<Path, byte[]> file : files.entrySet()) {
			assertArrayEquals(file.getKey().toString(), file.getValue(), Files.readAllBytes(file.getKey()));
		}
	}
}
