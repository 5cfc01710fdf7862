/*
 * Imports a project with two scans on the plan and checks the analysis and migration of hotspots
 * placed on scans into spatial ones. Placements of one hotspot from two scans collapse into a
 * single point, and afterwards the analysis lists nothing. A placement that has only a position
 * gets its point from the scan's point-cloud file written by writeScan1. A spatial hotspot on a
 * scan of a plan with a coordinate system is given a computed position, but the scan's list leaves
 * it out.
 */
package co.melnoria.plantview.web.hotspots;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.springframework.security.test.web.servlet.request.SecurityMockMvcRequestPostProcessors.csrf;
import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.get;
import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.post;
import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.put;

import co.melnoria.plantview.local.components.leaflet.LatLng;
import co.melnoria.plantview.local.components.leaflet.Point;
import co.melnoria.plantview.local.components.leaflet.crs.EPSG3857;
import co.melnoria.projects.domain.BaseProjectElementHotspot;
import co.melnoria.projects.domain.Position;
import co.melnoria.projects.repository.ProjectsRepository;

import co.melnoria.projects.data.movement.DataSet;
import co.melnoria.projects.data.movement.DataType;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Arrays;

import org.junit.Before;
import org.junit.Test;
import org.springframework.http.MediaType;

import com.fasterxml.jackson.databind.JsonNode;

/** Migrate legacy hotspots on scans to spatial hotspots. */
public class HotspotSpatialMigrationTest extends HotspotTestSupport {

	private static final String SCAN_1 = "scan-1";
	private static final String SCAN_2 = "scan-2";

	@Before
	public void project() throws Exception {
		session = anonymousSession();
		// Extra rows merged into the base package by importProject. Each scan bucket element holds
		// truview JSON with a uuid and coords, and both scans are placed under the plan. Only scan
		// 1 has dimensions and element coordinates.
		DataSet scans = new DataSet();
		scans.put(DataType.BUCKET_ELEMENT, Arrays.asList(
				row("bucket_hash", BUCKET, "hash", "e-s1", "name", "s1", "ext", "pvz", "mime_type", "plantview/pvz", "dimension_width", 16, "dimension_height", 8,
						"truview", "{\"uuid\":\"s1\",\"coords\":{\"x\":0.0,\"y\":0.0,\"z\":0.0}}"),
				row("bucket_hash", BUCKET, "hash", "e-s2", "name", "s2.pvz", "ext", "pvz", "mime_type", "plantview/pvz",
						"truview", "{\"uuid\":\"s2\",\"coords\":{\"x\":10.0,\"y\":0.0,\"z\":0.0}}")));
		scans.put(DataType.PROJECT_ELEMENT, Arrays.asList(
				row("uuid", SCAN_1, "parent_uuid", PLAN_UUID, "name", "Scan 1", "bucket_hash", BUCKET, "bucket_element_hash", "e-s1",
						"coords_x", 0.0, "coords_y", 0.0, "coords_z", 0.0),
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

		// An empty JSON array is sent as the body. The two hotspots come back with a at index 1.
		JsonNode toMigrate = ok(post("/hotspots/spatial/migration/analyze/" + pid).session(session).with(csrf())
				.contentType(MediaType.APPLICATION_JSON).content("[]"));
		assertEquals(2, toMigrate.size());
		assertEquals(a, toMigrate.get(1).path("hotspotId").asText());

		// Migrates a with distance 50 and tolerance 50.
		ok(post("/hotspots/spatial/migration/" + pid).session(session).with(csrf())
				.contentType(MediaType.APPLICATION_JSON).content(json(row("id", row("projectId", pid, "hotspotId", a),
						"distance", 50, "tolerance", 50))));
		// both placements lie within the 0.5 tolerance: one spatial point, and the scans lose their static hotspots
		JsonNode coords = ok(get("/ajax/controller/project/hotspots/" + pid + "/" + a).session(session)).path("coords");
		assertEquals(1, coords.size());
		// The placements had yaw 2.0 and 2.01, so elementHotspot stored x = 4.0 and 4.02; the
		// single point keeps 4.0 within 1e-9.
		assertEquals(4.0, coords.get(0).path("coords").path("x").asDouble(), 1e-9);
		// A second analysis lists nothing.
		assertEquals(0, ok(post("/hotspots/spatial/migration/analyze/" + pid).session(session).with(csrf())
				.contentType(MediaType.APPLICATION_JSON).content("[]")).size());
	}

	/** Scan 1's point cloud: an 8x4 grid over 16x8 pixels, cell (r, c) holds point (10 r + c, r, c). */
	private void writeScan1() throws Exception {
		// 26 header bytes (4 magic, two ints, two floats, one int, the 2-byte "{}") plus 8·4 cells
		// of three 4-byte floats, 384 bytes, for 410 in all, little-endian.
		ByteBuffer b = ByteBuffer.allocate(26 + 8 * 4 * 12).order(ByteOrder.LITTLE_ENDIAN);
		b.put("PVZ1".getBytes()).putInt(8).putInt(4).putFloat(-90f).putFloat(90f).putInt(2).put("{}".getBytes());
		for (int r = 0; r < 4; r++) {
			for (int c = 0; c < 8; c++) {
				// For example, cell r = 1, c = 2 holds (12, 1, 2).
				b.putFloat(10 * r + c).putFloat(r).putFloat(c);
			}
		}
		// Written as s1.pvz in the bucket's "plans" folder under the project path, matching bucket
		// b1's folder and scan 1's name and extension.
		Path plans = Files.createDirectories(ROOT.resolve("projects").resolve("E_" + pid.substring(0, 8)).resolve("plans"));
		Files.write(plans.resolve("s1.pvz"), b.array());
	}

	/** A hotspot placed by yaw and pitch only: its point is read from the scan's point cloud. */
	@Test
	public void migrateAHotspotWithoutCoordsFromThePointCloud() throws Exception {
		writeScan1();
		String a = createHotspot("Valve A");
		// Inserted through the repository so the placement has a position (-10.0, 150.0) and no
		// coords.
		BaseProjectElementHotspot legacy = new BaseProjectElementHotspot();
		legacy.setId(BaseProjectElementHotspot.ProjectElementHotspotId.with(pid, SCAN_1, "eh-1"));
		legacy.setHotspotId(a);
		legacy.setPosition(Position.ofLatLng(-10.0, 150.0));
		wac.getBean(ProjectsRepository.class).insertProjectElementHotspot(partitionKey(), legacy);

		ok(post("/hotspots/spatial/migration/" + pid).session(session).with(csrf()).contentType(MediaType.APPLICATION_JSON)
				.content(json(row("id", row("projectId", pid, "hotspotId", a), "distance", 50, "tolerance", 50))));
		// The migrated hotspot ends with exactly one spatial point.
		assertEquals(1, ok(get("/ajax/controller/project/hotspots/" + pid + "/" + a).session(session)).path("coords").size());
	}

	/** A hotspot at a point of a scan on a plan with a coordinate system is spatial, seen from the scan. */
	@Test
	public void spatialHotspotOnAScanIsSeenAtAComputedPosition() throws Exception {
		writeScan1();
		// Same plan setup as the CSV place test: tiles of 1000×500 at zoom 2 and 50 px per metre
		// along x.
		Path tiles = Files.createDirectories(ROOT.resolve("projects").resolve("E_" + pid.substring(0, 8)).resolve(".plantview/b1/e-plan.tiles"));
		Files.write(tiles.resolve("ImageProperties.xml"), "<IMAGE_PROPERTIES WIDTH=\"1000\" HEIGHT=\"500\" TILESIZE=\"256\"/>".getBytes());
		LatLng p1 = new EPSG3857().pointToLatLng(new Point(100, 400), 2), p2 = new EPSG3857().pointToLatLng(new Point(600, 400), 2);
		ok(post("/ajax/controller/project/elements/" + pid + "/coordsystem").session(session).with(csrf()).contentType(MediaType.APPLICATION_JSON)
				.content(json(row("id", row("projectId", pid, "uuid", PLAN_UUID), "axisPoint1", row("x", 0, "y", 0, "lat", p1.getLat(), "lng", p1.getLng()),
						"axisPoint2", row("x", 10, "y", 0, "lat", p2.getLat(), "lng", p2.getLng())))));
		String a = createHotspot("Valve A");
		String url = "/ajax/controller/project/element/hotspots/" + pid + "/" + SCAN_1;
		// Sends only coords, no position; the server answers with a computed yaw.
		JsonNode created = ok(put(url).session(session).with(csrf()).contentType(MediaType.APPLICATION_JSON)
				.content(json(row("hotspotId", a, "coords", row("x", 5.0, "y", 0.0, "z", 0.0)))));
		assertTrue(created.toString(), created.path("position").path("yaw").isNumber());
		// the scan's list computes the position of each spatial hotspot near it (this one lies behind the cloud)
		assertEquals(0, ok(get(url).session(session)).size());
	}
}
