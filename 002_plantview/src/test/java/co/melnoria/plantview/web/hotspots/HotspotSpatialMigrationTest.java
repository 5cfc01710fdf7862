package co.melnoria.plantview.web.hotspots;

import static org.junit.Assert.assertEquals;
import static org.springframework.security.test.web.servlet.request.SecurityMockMvcRequestPostProcessors.csrf;
import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.get;
import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.post;

import co.melnoria.projects.data.movement.DataSet;
import co.melnoria.projects.data.movement.DataType;

import java.util.Arrays;

import org.junit.Before;
import org.junit.Test;
import org.springframework.http.MediaType;

import com.fasterxml.jackson.databind.JsonNode;

/** E6: migrate legacy hotspots on scans to spatial hotspots. */
public class HotspotSpatialMigrationTest extends HotspotTestSupport {

	private static final String SCAN_1 = "scan-1";
	private static final String SCAN_2 = "scan-2";

	@Before
	public void project() throws Exception {
		session = anonymousSession();
		DataSet scans = new DataSet();
		scans.put(DataType.BUCKET_ELEMENT, Arrays.asList(
				row("bucket_hash", BUCKET, "hash", "e-s1", "name", "s1.pvz", "ext", "pvz", "mime_type", "plantview/pvz",
						"truview", "{\"uuid\":\"s1\",\"coords\":{\"x\":0.0,\"y\":0.0,\"z\":0.0}}"),
				row("bucket_hash", BUCKET, "hash", "e-s2", "name", "s2.pvz", "ext", "pvz", "mime_type", "plantview/pvz",
						"truview", "{\"uuid\":\"s2\",\"coords\":{\"x\":10.0,\"y\":0.0,\"z\":0.0}}")));
		scans.put(DataType.PROJECT_ELEMENT, Arrays.asList(
				row("uuid", SCAN_1, "parent_uuid", PLAN_UUID, "name", "Scan 1", "bucket_hash", BUCKET, "bucket_element_hash", "e-s1"),
				row("uuid", SCAN_2, "parent_uuid", PLAN_UUID, "name", "Scan 2", "bucket_hash", BUCKET, "bucket_element_hash", "e-s2")));
		pid = importProject(session, scans);
	}

	@Test
	public void analyzeThenMigrate() throws Exception {
		String a = createHotspot("Valve A");
		String b = createHotspot("Pump B");
		// Valve A seen from both scans at nearly the same point, Pump B on a pano (not a scan)
		placeHotspot(SCAN_1, a, 2.0, 1.0);
		placeHotspot(SCAN_2, a, 2.01, 1.0);
		placeHotspot(PANO_UUID, b, 5.0, 5.0);

		JsonNode toMigrate = ok(post("/hotspots/spatial/migration/analyze/" + pid).session(session).with(csrf())
				.contentType(MediaType.APPLICATION_JSON).content("[]"));
		assertEquals(2, toMigrate.size());
		assertEquals(a, toMigrate.get(1).path("hotspotId").asText());

		ok(post("/hotspots/spatial/migration/" + pid).session(session).with(csrf())
				.contentType(MediaType.APPLICATION_JSON).content(json(row("id", row("projectId", pid, "hotspotId", a),
						"distance", 50, "tolerance", 50))));
		// both placements lie within the 0.5 tolerance: one spatial point, and the scans lose their static hotspots
		JsonNode coords = ok(get("/ajax/controller/project/hotspots/" + pid + "/" + a).session(session)).path("coords");
		assertEquals(1, coords.size());
		assertEquals(4.0, coords.get(0).path("coords").path("x").asDouble(), 1e-9);
		assertEquals(0, ok(post("/hotspots/spatial/migration/analyze/" + pid).session(session).with(csrf())
				.contentType(MediaType.APPLICATION_JSON).content("[]")).size());
	}
}
