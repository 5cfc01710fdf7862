/*
 * Uploads a CSV to the preview endpoint, which sorts rows into accepted and refused and matches
 * titles to existing hotspots. The accepted rows are then posted back unchanged to the import
 * endpoint. The test checks the inserted and updated counts, the stored notes and coordinates, and
 * that importing the same points again yields nothing new.
 */
package co.melnoria.plantview.web.hotspots;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.springframework.security.test.web.servlet.request.SecurityMockMvcRequestPostProcessors.csrf;
import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.fileUpload;
import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.get;
import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.post;

import java.nio.charset.StandardCharsets;

import org.junit.Before;
import org.junit.Test;
import org.springframework.http.MediaType;
import org.springframework.mock.web.MockMultipartFile;

import com.fasterxml.jackson.databind.JsonNode;

/** Import hotspots from CSV (preview, then import or place). */
public class HotspotCsvImportTest extends HotspotTestSupport {

	private static final String EX = "/hotspots/csv/exchange/";

	@Before
	public void project() throws Exception {
		session = anonymousSession();
		pid = importProject(session, null);
	}

	/**
	 * Uploads the CSV as ISO-8859-1 bytes with default settings: semicolon delimiter, title in
	 * column 1, one header row skipped, at most 100 rows. Extra arguments are name/value pairs
	 * added as parameters, so their count must be even.
	 */
	private JsonNode preview(String csv, String... params) throws Exception {
		var request = fileUpload(EX + "preview/" + pid).file(new MockMultipartFile("data", "h.csv", "text/csv",
				csv.getBytes(StandardCharsets.ISO_8859_1))).session(session).with(csrf());
		request.param("delimiter", "SEMICOLON").param("titleCol", "1").param("rowSkip", "1").param("rowLimit", "100");
		for (int i = 0; i < params.length; i += 2) {
			request.param(params[i], params[i + 1]);
		}
		return ok(request);
	}

	@Test
	public void previewThenImportWithCoordinates() throws Exception {
		String existing = createHotspot("Valve A");
		// Five data rows. Valve A matches the existing hotspot and Pump B is new. One row has no
		// title, a second Pump B repeats the same point, and Tank C has a non-numeric x. That
		// gives 2 previewed rows and 3 refused.
		String csv = "title;notes;x;y;z\nValve A;old one;1;2;3\nPump B;new;4;5;6\n;no title;7;8;9\nPump B;same point;4;5;6\nTank C;bad;x;1;1\n";
		JsonNode preview = preview(csv, "notesCol", "2", "xCol", "3", "yCol", "4", "zCol", "5");
		assertEquals(2, preview.path("preview").size());
		assertEquals(3, preview.path("refused").size());
		JsonNode valve = preview.path("preview").get(0);
		assertTrue(valve.path("existing").asBoolean());
		assertEquals(existing, valve.path("hotspotId").asText());
		assertFalse(preview.path("preview").get(1).path("existing").asBoolean());

		// The preview rows are sent back as they came; withSpatialCoords stores their x, y, z.
		// Pump B is inserted and Valve A updated.
		JsonNode result = ok(post(EX + "import/" + pid).session(session).with(csrf()).contentType(MediaType.APPLICATION_JSON)
				.content(json(row("withSpatialCoords", true, "hotspots", preview.path("preview")))));
		assertEquals(1, result.path("inserted").asInt());
		assertEquals(1, result.path("updated").asInt());
		JsonNode list = ok(get("/ajax/controller/project/hotspots/" + pid).session(session));
		assertEquals(2, list.size());
		JsonNode coords = ok(get("/ajax/controller/project/hotspots/coords/" + pid + "/" + existing).session(session));
		assertEquals("old one", coords.path("hotspot").path("notes").asText());
		// z of 3.0 comes from the Valve A row "1;2;3".
		assertEquals(3.0, coords.path("coordinates").get(0).path("coords").path("z").asDouble(), 1e-9);
		// the same rows again: their points are placed already
		assertEquals(0, preview(csv, "xCol", "3", "yCol", "4", "zCol", "5").path("preview").size());
	}
}
