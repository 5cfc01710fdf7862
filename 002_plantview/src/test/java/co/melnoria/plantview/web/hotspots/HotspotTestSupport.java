/*
 * Base for the hotspot tests: builds a project package from rows, imports it through the upload
 * endpoint and moves it under ROOT/projects, so tests can write files into its folder. Each test's
 * @Before method sets session and pid, and every helper reads both. JSON helpers build request
 * bodies as ordered maps, and ok unwraps the ajax envelope, failing unless its code is 0.
 */
package co.melnoria.plantview.web.hotspots;

import static org.springframework.security.test.web.servlet.request.SecurityMockMvcRequestPostProcessors.csrf;
import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.fileUpload;
import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.get;
import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.post;
import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.put;
import static org.junit.Assert.assertEquals;

import co.melnoria.plantview.local.components.exchange.PackageService;
import co.melnoria.plantview.local.components.session.LocalProjectCache;
import co.melnoria.plantview.local.security.UserPrincipal;
import co.melnoria.plantview.web.WebAppTestSupport;
import co.melnoria.projects.data.movement.DataSet;
import co.melnoria.projects.data.movement.DataType;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import org.springframework.http.MediaType;
import org.springframework.mock.web.MockHttpSession;
import org.springframework.security.core.context.SecurityContext;
import org.springframework.mock.web.MockMultipartFile;
import org.springframework.test.web.servlet.RequestBuilder;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;

/**
 * A project of the anonymous user, imported from a .proj package as a user does: one bucket with
 * a plan image and a panorama image, each placed as a project element.
 */
public abstract class HotspotTestSupport extends WebAppTestSupport {

	protected static final ObjectMapper JSON = new ObjectMapper();

	/**
	 * Fixed ids of the bucket and elements put into every imported package; tests address them
	 * directly.
	 */
	protected static final String BUCKET = "b1";
	protected static final String PLAN_UUID = "plan-1";
	protected static final String PANO_UUID = "pano-1";

	protected static final String AC_HS = "/ajax/controller/project/hotspots/";

	protected MockHttpSession session;
	protected String pid;

	/**
	 * Builds an ordered map from alternating keys and values, so JSON fields keep the given order.
	 * Keys must be Strings and the argument count must be even.
	 */
	protected static Map<String, Object> row(Object... kv) {
		Map<String, Object> row = new LinkedHashMap<>();
		for (int i = 0; i < kv.length; i += 2) {
			row.put((String) kv[i], kv[i + 1]);
		}
		return row;
	}

	/**
	 * Reads the principal from the security context stored in the session, so the session must
	 * already be authenticated.
	 */
	protected static UserPrincipal user(MockHttpSession session) {
		return (UserPrincipal) ((SecurityContext) session.getAttribute("SPRING_SECURITY_CONTEXT")).getAuthentication().getPrincipal();
	}

	/**
	 * Partition key needed by direct repository inserts for this account and project.
	 */
	protected String partitionKey() {
		return wac.getBean(LocalProjectCache.class).getProjectPartitionKey(user(session).getAccountId(), pid);
	}

	/**
	 * Base rows come first and any rows already present for that type follow them.
	 */
	private static void add(DataSet set, DataType type, List<Map<String, Object>> rows) {
		List<Map<String, Object>> all = new ArrayList<>(rows);
		all.addAll(set.rows(type));
		set.put(type, all);
	}

	protected String importProject(MockHttpSession session, DataSet extra) throws Exception {
		String projectId = UUID.randomUUID().toString();
		UserPrincipal user = user(session);
		DataSet set = extra == null ? new DataSet() : extra;
		// The extra set is filled in place rather than copied.
		set.setProjectId(projectId);
		// folder_path "E_" plus 8 characters is the folder name tests later resolve under
		// ROOT/projects.
		set.put(DataType.PROJECT, Arrays.asList(row("id", projectId, "name", "E " + projectId.substring(0, 8),
				"folder", projectId, "folder_path", "E_" + projectId.substring(0, 8), "create_date", System.currentTimeMillis(), "owner_id", user.getCompanyId(), "creator_id", user.getAccountId(),
				"description_auto_open", false, "backup_auto", false, "backup_auto_keep_data", false, "scan_link", false)));
		// Bucket rows are replaced, not merged, so every package has the single bucket b1.
		set.put(DataType.BUCKET, Arrays.asList(row("hash", BUCKET, "folder", "plans", "type", "FOLDER")));
		add(set, DataType.BUCKET_ELEMENT, Arrays.asList(
				row("bucket_hash", BUCKET, "hash", "e-plan", "name", "plan.png", "ext", "png", "mime_type", "image/png",
						"dimension_width", 1000, "dimension_height", 500),
				row("bucket_hash", BUCKET, "hash", "e-pano", "name", "pano.jpg", "ext", "jpg", "mime_type", "image/jpeg",
						"dimension_width", 2000, "dimension_height", 1000)));
		// The panorama sits under the plan at coords (100.0, 50.0).
		add(set, DataType.PROJECT_ELEMENT, Arrays.asList(
				row("uuid", PLAN_UUID, "name", "Plan", "bucket_hash", BUCKET, "bucket_element_hash", "e-plan"),
				row("uuid", PANO_UUID, "parent_uuid", PLAN_UUID, "name", "Pano", "bucket_hash", BUCKET,
						"bucket_element_hash", "e-pano", "coords_x", 100.0, "coords_y", 50.0)));
		byte[] pkg = wac.getBean(PackageService.class).buildPackage(projectId, set.write());
		ok(fileUpload("/projects/exchange").file(new MockMultipartFile("data", "e.proj", "application/octet-stream", pkg))
				.session(session).with(csrf()));
		// The owned-projects list is requested before and after the path change; neither answer is
		// checked.
		mvc.perform(get("/projects/list_owned").session(session));
		// Moves the project under ROOT/projects, where tests write tiles and scan files.
		ok(post("/ajax/controller/projects/changepath").session(session).with(csrf()).contentType(MediaType.APPLICATION_JSON)
				.content(json(row("projectId", projectId, "path", ROOT.resolve("projects").toString()))));
		mvc.perform(get("/projects/list_owned").session(session));
		return projectId;
	}

	/**
	 * Returns the whole JSON body, for answers that are not wrapped or may carry a nonzero code.
	 */
	protected JsonNode call(RequestBuilder request) throws Exception {
		return JSON.readTree(mvc.perform(request).andReturn().getResponse().getContentAsString());
	}

	/** Calls an ajax endpoint that must answer code 0; gives its response. */
	protected JsonNode ok(RequestBuilder request) throws Exception {
		JsonNode answer = call(request);
		// asInt(-1) makes a missing code fail instead of reading as 0.
		assertEquals(answer.toString(), 0, answer.path("code").asInt(-1));
		return answer.path("response");
	}

	/**
	 * The server assigns the hotspot id and returns it in the composite id.
	 */
	protected String createHotspot(String title) throws Exception {
		return ok(put(AC_HS + pid).session(session).with(csrf()).contentType(MediaType.APPLICATION_JSON)
				.content(json(row("id", row("projectId", pid), "title", title)))).path("id").path("hotspotId").asText();
	}

	protected Map<String, Object> elementHotspot(String elementUuid, String elementHotspotId, String hotspotId, double yaw, double pitch) {
		// Coords are derived as (yaw·2, pitch·2, 1.0); yaw 10, pitch -5 gives (20, -10, 1).
		return row("id", row("projectId", pid, "elementUuid", elementUuid, "elementHotspotId", elementHotspotId), "hotspotId", hotspotId,
				"position", row("yaw", yaw, "pitch", pitch), "coords", row("x", yaw * 2, "y", pitch * 2, "z", 1.0));
	}

	/**
	 * A null element hotspot id lets the server assign one.
	 */
	protected JsonNode placeHotspot(String elementUuid, String hotspotId, double yaw, double pitch) throws Exception {
		return ok(put("/ajax/controller/project/element/hotspots/" + pid + "/" + elementUuid).session(session).with(csrf())
				.contentType(MediaType.APPLICATION_JSON).content(json(elementHotspot(elementUuid, null, hotspotId, yaw, pitch))));
	}

	protected String json(Object o) throws Exception {
		return JSON.writeValueAsString(o);
	}

	/**
	 * Copies into an ArrayList so the list can be modified later.
	 */
	protected static List<Object> list(Object... items) {
		return new ArrayList<>(Arrays.asList(items));
	}
}
