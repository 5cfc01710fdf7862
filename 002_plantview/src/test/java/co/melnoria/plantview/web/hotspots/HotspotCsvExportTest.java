/*
 * Checks the CSV export endpoint for three scopes: all hotspots, a selection by id, and the
 * hotspots placed on one element. Options toggle the delimiter, a notes column converted to plain
 * text, and coordinate columns. Placements made without coordinates export blank fields.
 */
package co.melnoria.plantview.web.hotspots;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.springframework.security.test.web.servlet.request.SecurityMockMvcRequestPostProcessors.csrf;
import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.post;
import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.put;

import java.nio.charset.StandardCharsets;

import org.junit.Before;
import org.junit.Test;
import org.springframework.http.MediaType;
import org.springframework.mock.web.MockHttpServletResponse;

/** Export hotspots to CSV. */
public class HotspotCsvExportTest extends HotspotTestSupport {

	@Before
	public void project() throws Exception {
		session = anonymousSession();
		pid = importProject(session, null);
	}

	/**
	 * Returns the raw response because the body is CSV, not the JSON envelope that ok unwraps.
	 */
	private MockHttpServletResponse export(Object form) throws Exception {
		return mvc.perform(post("/hotspots/csv/exchange/export/" + pid).session(session).with(csrf())
				.contentType(MediaType.APPLICATION_JSON).content(json(form))).andReturn().getResponse();
	}

	private static String text(MockHttpServletResponse response) {
		// Decodes the body bytes as UTF-8.
		return new String(response.getContentAsByteArray(), StandardCharsets.UTF_8);
	}

	@Test
	public void exportAllSelectionAndElement() throws Exception {
		String a = createHotspot("Valve A");
		String b = createHotspot("Pump B");
		// Creates Tank C directly with a PUT, without going through createHotspot.
		ok(put("/ajax/controller/project/hotspots/" + pid).session(session).with(csrf()).contentType(MediaType.APPLICATION_JSON)
				.content(json(row("id", row("projectId", pid), "title", "Tank C"))));
		// Gives Valve A HTML notes; with notesText set, the export strips the tags down to "check
		// seal".
		ok(post("/ajax/controller/project/hotspots/" + pid).session(session).with(csrf()).contentType(MediaType.APPLICATION_JSON)
				.content(json(row("id", row("projectId", pid, "hotspotId", a), "title", "Valve A", "notes", "<p>check <b>seal</b></p>"))));
		placeHotspot(PANO_UUID, b, 10.0, 2.0);

		MockHttpServletResponse all = export(row("delimiter", "SEMICOLON", "includeNotes", true, "notesText", true));
		String csv = text(all);
		assertEquals("text/csv", all.getContentType());
		assertTrue(all.getHeader("Content-Disposition").matches("attachment;filename=Hotspots_E_.*_\\d{4}-\\d\\d-\\d\\d_\\d{4}_note-text\\.csv"));
		// Rows come out sorted by title. Once notes are included, a hotspot with no notes still
		// ends in the delimiter, as Pump B and Tank C do.
		assertEquals("\"Pump B\";\n\"Tank C\";\n\"Valve A\";\"check seal\"\n", csv);

		// With notes not requested, each selected row holds only the title column.
		String selected = text(export(row("delimiter", "COMMA", "hotspotIds", list(b))));
		assertEquals("\"Pump B\"\n", selected);
		String element = text(export(row("delimiter", "SEMICOLON", "elementUuid", PANO_UUID, "includeCoordinates", true)));
		// b was placed at yaw 10, pitch 2, so elementHotspot stored coords (20.0, 4.0, 1.0); a
		// player link to the panorama node follows them.
		assertTrue(element, element.startsWith("\"Pump B\";\"20.0\";\"4.0\";\"1.0\";\"http://localhost/player/" + pid + "?nodeId=" + PANO_UUID));
	}

	@Test
	public void hotspotPlacedByViewOnlyExportsBlankCoordinates() throws Exception {
		String lamp = createHotspot("Lamp L-1");
		// The placement carries a position but an empty coords object.
		ok(put("/ajax/controller/project/element/hotspots/" + pid + "/" + PANO_UUID).session(session).with(csrf())
				.contentType(MediaType.APPLICATION_JSON).content(json(row("id", row("projectId", pid, "elementUuid", PANO_UUID),
						"hotspotId", lamp, "position", row("yaw", 15, "pitch", 3), "coords", row()))));

		// With coordinates requested, four empty fields follow the title, whether the hotspot is
		// selected by id or all are exported.
		assertEquals("\"Lamp L-1\";;;;\n", text(export(row("delimiter", "SEMICOLON", "includeCoordinates", true, "hotspotIds", list(lamp)))));
		assertEquals("\"Lamp L-1\";;;;\n", text(export(row("delimiter", "SEMICOLON", "includeCoordinates", true))));
	}
}
