/*
 * Gives the plan a tile size and a coordinate system fixed by two axis points. It then previews a
 * CSV against that plan with an x limit and places the accepted rows on it. The placed hotspot's
 * yaw and pitch must equal the longitude and latitude of the pixel its metre coordinates map to,
 * both worked out through EPSG3857 at zoom 2.
 */
package co.melnoria.plantview.web.hotspots;

import static org.junit.Assert.assertEquals;
import static org.springframework.security.test.web.servlet.request.SecurityMockMvcRequestPostProcessors.csrf;
import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.fileUpload;
import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.get;
import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.post;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;

import org.junit.Test;
import org.springframework.http.MediaType;
import org.springframework.mock.web.MockMultipartFile;

import co.melnoria.plantview.local.components.leaflet.LatLng;
import co.melnoria.plantview.local.components.leaflet.Point;
import co.melnoria.plantview.local.components.leaflet.crs.EPSG3857;

import com.fasterxml.jackson.databind.JsonNode;

/** CSV hotspots previewed on a plan with a coordinate system, then placed at their meters. */
public class HotspotCsvPlaceTest extends HotspotTestSupport {

	private static final String EX = "/hotspots/csv/exchange/";

	/**
	 * Pairs a point in metres with the latitude and longitude of a plan pixel at zoom 2, the form
	 * the coordsystem endpoint takes for an axis point.
	 */
	private Object axis(double x, double y, Point px) {
		LatLng ll = new EPSG3857().pointToLatLng(px, 2);
		return row("x", x, "y", y, "lat", ll.getLat(), "lng", ll.getLng());
	}

	@Test
	public void placesInBoundRowsOnThePlanAtTheirMeters() throws Exception {
		session = anonymousSession();
		pid = importProject(session, null);
		// tiles of the plan: 1000x500 with 256 tiles gives zoom 2
		Path tiles = Files.createDirectories(ROOT.resolve("projects").resolve("E_" + pid.substring(0, 8)).resolve(".plantview/b1/e-plan.tiles"));
		// The tile descriptor goes under ROOT/projects/E_ plus the first 8 characters of the
		// project id, the folder set by importProject's path change.
		Files.write(tiles.resolve("ImageProperties.xml"), "<IMAGE_PROPERTIES WIDTH=\"1000\" HEIGHT=\"500\" TILESIZE=\"256\"/>".getBytes());
		// (0,0) m at pixel (100,400), (10,0) m at pixel (600,400): 50 px per meter
		ok(post("/ajax/controller/project/elements/" + pid + "/coordsystem").session(session).with(csrf()).contentType(MediaType.APPLICATION_JSON)
				.content(json(row("id", row("projectId", pid, "uuid", PLAN_UUID), "axisPoint1", axis(0, 0, new Point(100, 400)),
						"axisPoint2", axis(10, 0, new Point(600, 400))))));
		String valve = createHotspot("Valve A");

		// Valve A at (5, 2) m lies within xMax 20. Pump B at x = 50 exceeds it and is refused.
		String csv = "title;x;y\nValve A;5;2\nPump B;50;1\n";
		JsonNode preview = ok(fileUpload(EX + "preview/" + pid).file(new MockMultipartFile("data", "h.csv", "text/csv",
				csv.getBytes(StandardCharsets.ISO_8859_1))).session(session).with(csrf()).param("delimiter", "SEMICOLON")
				.param("titleCol", "1").param("xCol", "2").param("yCol", "3").param("rowSkip", "1").param("rowLimit", "100")
				.param("elementUuid", PLAN_UUID).param("xMax", "20"));
		assertEquals(preview.toString(), 1, preview.path("preview").size());
		assertEquals(1, preview.path("refused").size());

		// Places the previewed rows on the plan; replaceSpatialCoords is set.
		JsonNode result = ok(post(EX + "place/" + pid).session(session).with(csrf()).contentType(MediaType.APPLICATION_JSON)
				.content(json(row("elementUuid", PLAN_UUID, "replaceSpatialCoords", true, "hotspots", preview.path("preview")))));
		assertEquals(1, result.path("placed").asInt());
		JsonNode onPlan = ok(get("/ajax/controller/project/element/hotspots/" + pid + "/" + PLAN_UUID).session(session));
		assertEquals(1, onPlan.size());
		assertEquals(valve, onPlan.get(0).path("hotspotId").asText());
		// (5,2) m lies 100 px above the axis midpoint (350,400)
		LatLng expected = new EPSG3857().pointToLatLng(new Point(350, 300), 2);
		// Pitch is compared with latitude and yaw with longitude. The expected pixel is x = 100 +
		// 5·50 = 350 and y = 400 − 2·50 = 300.
		assertEquals(expected.getLat(), onPlan.get(0).path("position").path("pitch").asDouble(), 1e-6);
		assertEquals(expected.getLng(), onPlan.get(0).path("position").path("yaw").asDouble(), 1e-6);
	}
}
