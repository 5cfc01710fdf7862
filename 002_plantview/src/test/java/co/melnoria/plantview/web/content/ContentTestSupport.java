/*
 * Builds a fresh project before every test so the web endpoints have something to work on, and
 * offers small helpers for sending JSON and reading ajax answers. setUpProject writes image and
 * text files into a per-test folder under ROOT. It then packs a DataSet holding the project row,
 * the root bucket, its root bucket element and the root project element, and imports it through
 * the exchange upload. After that it points the project at the folder and waits for an analysis to
 * finish. The order matters: changepath needs the imported project, and the analysis reads the
 * folder that changepath set. Subclasses then use session, projectId, rootUuid and projectFolder,
 * and check answers through ok and json.
 */
package co.melnoria.plantview.web.content;

import co.melnoria.plantview.local.components.analyzer.engine.AnalysisOptions;
import co.melnoria.plantview.local.components.domain.MockIdentity;
import co.melnoria.plantview.local.components.exchange.PackageService;
import co.melnoria.plantview.local.components.service.ProjectAnalyzerService;
import co.melnoria.plantview.web.WebAppTestSupport;
import co.melnoria.projects.data.movement.DataSet;
import co.melnoria.projects.data.movement.DataType;
import co.melnoria.tasks.domain.Task;
import co.melnoria.tasks.service.TaskService;

import java.awt.image.BufferedImage;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.UUID;

import javax.imageio.ImageIO;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;

import static org.junit.Assert.assertEquals;
import static org.springframework.security.test.web.servlet.request.SecurityMockMvcRequestPostProcessors.csrf;
import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.get;
import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.fileUpload;
import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.post;
import static org.springframework.test.web.servlet.result.MockMvcResultMatchers.status;

import org.junit.Before;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.http.MediaType;
import org.springframework.mock.web.MockHttpServletResponse;
import org.springframework.mock.web.MockHttpSession;
import org.springframework.mock.web.MockMultipartFile;
import org.springframework.test.web.servlet.ResultActions;

/**
 * A project of the anonymous user as a user makes one: a folder on disk (three images and a text in a
 * subfolder "plans", a panorama in "site.pano"), a .proj package (project row and its root element)
 * imported through the exchange endpoint, the local folder set through the change-path endpoint and
 * an analysis run, so that bucket elements exist.
 */
public abstract class ContentTestSupport extends WebAppTestSupport {

	/**
	 * One mapper serves every test, both for writing request bodies and for reading answers.
	 */
	protected static final ObjectMapper JSON = new ObjectMapper();

	@Autowired
	private PackageService packageService;
	@Autowired
	private ProjectAnalyzerService analyzerService;
	@Autowired
	private TaskService taskService;

	/**
	 * Used both as bucket hash and as element hash of the imported root, and as the root bucket's
	 * folder.
	 */
	protected static final String ROOT_HASH = "#*root";
	/**
	 * Set anew by setUpProject for each test, so no test sees another test's session or project.
	 */
	protected MockHttpSession session;
	protected String projectId;
	protected String rootUuid;
	protected Path projectFolder;

	@Before
	public void setUpProject() throws Exception {
		session = anonymousSession();
		projectId = UUID.randomUUID().toString();
		// The random projectId puts each test's files under its own folder, so tests do not share
		// files on disk.
		Path base = Files.createDirectories(ROOT.resolve("projects-" + projectId));
		projectFolder = Files.createDirectories(base.resolve("prj"));
		Path plans = Files.createDirectories(projectFolder.resolve("plans"));
		// The files sit in the bucket folder "plans", which tests name as "plans/ground.png" and
		// the like; notes.txt is the only file that is not an image.
		image(plans.resolve("ground.png"), "png", 40, 20);
		image(plans.resolve("first.jpg"), "jpg", 30, 30);
		image(plans.resolve("roof.png"), "png", 20, 20);
		Files.write(plans.resolve("notes.txt"), "notes".getBytes("UTF-8"));
		// The panorama gets a folder of its own, so tests refer to it as bucket "site.pano".
		image(Files.createDirectories(projectFolder.resolve("site.pano")).resolve("pano1.jpg"), "jpg", 64, 32);

		// A LinkedHashMap keeps the columns in the order they are put.
		Map<String, Object> row = new LinkedHashMap<>();
		row.put("name", "Content " + projectId);
		row.put("folder", "prj");
		row.put("folder_path", "prj");
		row.put("owner_id", "owner-company");
		row.put("create_date", System.currentTimeMillis());
		// Every flag of the project row is set to false explicitly.
		for (String flag : new String[] { "description_auto_open", "backup_auto", "backup_auto_keep_data", "scan_link" }) {
			row.put(flag, false);
		}
		DataSet set = new DataSet();
		set.setProjectId(projectId);
		set.put(DataType.PROJECT, Collections.singletonList(row));
		// Bucket and bucket element both use ROOT_HASH, and the project element below points at
		// that pair through bucket_hash and bucket_element_hash.
		set.put(DataType.BUCKET, Collections.singletonList(map("hash", ROOT_HASH, "folder", ROOT_HASH, "type", "ROOT")));
		set.put(DataType.BUCKET_ELEMENT, Collections.singletonList(map("bucket_hash", ROOT_HASH, "hash", ROOT_HASH, "name", "*root",
				"mime_type", "plantview/root-element")));
		// The root node's uuid; tests hang their new nodes below it.
		rootUuid = UUID.randomUUID().toString();
		set.put(DataType.PROJECT_ELEMENT, Collections.singletonList(map("uuid", rootUuid, "name", "Content", "bucket_hash", ROOT_HASH,
				"bucket_element_hash", ROOT_HASH)));
		// The serialized DataSet is wrapped into the bytes that the exchange endpoint accepts as a
		// .proj upload.
		byte[] pkg = packageService.buildPackage(projectId, set.write());
		// ok demands HTTP 200 and code 0, so a refused import stops the setup here.
		ok(mvc.perform(fileUpload("/projects/exchange").file(new MockMultipartFile("data", "prj.proj", "application/octet-stream", pkg))
				.session(session).with(csrf())));
		// Only the status of the owned-projects page is checked; its content is not read.
		mvc.perform(get("/projects/list_owned").session(session)).andExpect(status().isOk());
		// Sets the project's local folder to the absolute path of projectFolder, so the analysis
		// finds the files written above.
		ok(mvc.perform(post("/ajax/controller/projects/changepath").session(session).with(csrf()).contentType(MediaType.APPLICATION_JSON)
				.content(JSON.writeValueAsString(map("projectId", projectId, "path", projectFolder.toString())))));
		// the anonymous user may not analyse (no writer assignment): the analysis runs as the app runs it
		String taskId = analyzerService.runAnalyzer(MockIdentity.ACCOUNT_ID, projectId, AnalysisOptions.builder().numberOfThreads(2).build());
		// Polls every 100 ms for at most 300 rounds, about 30 seconds, and leaves as soon as the
		// task stops running.
		for (int i = 0; i < 300 && taskService.selectTask(taskId).isRunning(); i++) {
			Thread.sleep(100);
		}
		// If the task was still running when the loop ran out, or ended in another state, the
		// setup fails here.
		assertEquals(Task.State.DONE, taskService.selectTask(taskId).getState());
	}

	protected static final String ELEMENTS = "/ajax/controller/project/elements/";

	/** Adds nodes for files of the project under a parent; answers the created nodes. */
	protected JsonNode addNodes(String parentUuid, String... bucketAndFile) throws Exception {
		// Each argument is "bucket/file". For example, "plans/ground.png" gives bucketHash
		// "plans", hash "ground.png" and node name "ground", because everything from the first dot
		// on is cut off.
		java.util.List<Object> body = new java.util.ArrayList<>();
		for (String bf : bucketAndFile) {
			String[] p = bf.split("/");
			body.add(map("id", map("projectId", projectId, "bucketHash", p[0], "hash", p[1]), "name", p[1].replaceAll("\\..*", "")));
		}
		// Answers the "response" of an answer that ok has already checked for code 0.
		return ok(mvc.perform(post(ELEMENTS + projectId + "/" + parentUuid).session(session).with(csrf())
				.contentType(MediaType.APPLICATION_JSON).content(JSON.writeValueAsString(body)))).path("response");
	}

	protected static String uuid(JsonNode node) {
		return node.path("id").path("uuid").asText();
	}

	/**
	 * No check is made here, so the caller chooses between ok, json or its own assertions.
	 */
	protected ResultActions postJson(String url, Object body) throws Exception {
		return (mvc.perform(post(url).session(session).with(csrf()).contentType(MediaType.APPLICATION_JSON).content(JSON.writeValueAsString(body))));
	}

	/** The body of an ajax answer, checked to be code 0. */
	protected static JsonNode ok(ResultActions result) throws Exception {
		// A body without "code" reads as -1 and fails; the failure message shows the whole body.
		JsonNode body = json(result);
		assertEquals(body.toString(), 0, body.path("code").asInt(-1));
		return body;
	}

	protected static JsonNode json(ResultActions result) throws Exception {
		MockHttpServletResponse response = result.andReturn().getResponse();
		// The message shows the redirect target and the body, so an answer that is not 200 can be
		// told apart from a redirect.
		assertEquals(response.getRedirectedUrl() + " " + response.getContentAsString(), 200, response.getStatus());
		return JSON.readTree(response.getContentAsString());
	}

	protected static Map<String, Object> map(Object... kv) {
		Map<String, Object> m = new LinkedHashMap<>();
		// Arguments come in pairs, key then value. An odd count throws on the missing value, and a
		// repeated key replaces the earlier value while keeping its first position.
		for (int i = 0; i < kv.length; i += 2) {
			m.put((String) kv[i], kv[i + 1]);
		}
		return m;
	}

	private static void image(Path file, String format, int w, int h) throws Exception {
		// Writes a blank RGB image of the given size, encoded by the ImageIO writer for the format
		// name.
		ImageIO.write(new BufferedImage(w, h, BufferedImage.TYPE_INT_RGB), format, file.toFile());
	}
}
