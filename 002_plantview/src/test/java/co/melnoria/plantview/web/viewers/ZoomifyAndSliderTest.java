/*
 * Tests the zoomify viewer and the image slider on imported projects. json() performs an
 * authenticated GET and parses the body. The zoomify test writes a tile pyramid under the
 * project's .plantview folder, reads the configuration, and uses the token it returns to fetch
 * tiles without a session. The slider test checks which repository images become slides. The scene
 * test checks that a scene's size comes from its bucket element's dimensions.
 */
package co.melnoria.plantview.web.viewers;

import static org.junit.Assert.assertEquals;
import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.get;
import static org.springframework.test.web.servlet.result.MockMvcResultMatchers.content;
import static org.springframework.test.web.servlet.result.MockMvcResultMatchers.redirectedUrl;
import static org.springframework.test.web.servlet.result.MockMvcResultMatchers.status;
import static org.springframework.test.web.servlet.result.MockMvcResultMatchers.view;

import co.melnoria.projects.data.movement.DataType;

import java.net.URLEncoder;
import java.nio.file.Files;
import java.nio.file.Path;

import org.junit.Test;
import org.springframework.mock.web.MockHttpSession;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;

/** The zoomify viewer and its token-guarded tiles, and the image slider. */
public class ZoomifyAndSliderTest extends ViewerTestSupport {

	/**
	 * Three bytes stored as the image content of each element; no assertion reads them back.
	 */
	private static final byte[] JPEG = { (byte) 0xFF, (byte) 0xD8, 0 };

	/**
	 * Any status other than 200 fails the test before parsing.
	 */
	private JsonNode json(String url, MockHttpSession session) throws Exception {
		return new ObjectMapper().readTree(mvc.perform(get(url).session(session)).andExpect(status().isOk())
				.andReturn().getResponse().getContentAsString());
	}

	@Test
	public void zoomifyConfiguresAnImageAndServesItsTilesToTheTokenOnly() throws Exception {
		MockHttpSession session = anonymousSession();
		TestProject p = new TestProject().element("img", "z1", "plan", "jpg", "image/jpeg", JPEG);
		importProject(session, p);
		// Tiles for element z1 of bucket img live in z1.tiles inside the project's .plantview/img
		// folder, with TileGroup0 as the group directory.
		Path tiles = Files.createDirectories(p.folder.resolve(".plantview/img/z1.tiles/TileGroup0"));
		// resolveSibling puts ImageProperties.xml in z1.tiles, beside TileGroup0, which is where
		// the configuration is read from.
		Files.write(tiles.resolveSibling("ImageProperties.xml"),
				"<IMAGE_PROPERTIES WIDTH=\"1000\" HEIGHT=\"500\" TILESIZE=\"512\"/>".getBytes());
		Files.write(tiles.resolve("0-0-0.jpg"), new byte[] { 5, 6 });

		mvc.perform(get("/zoomify/" + p.id + "/img/z1").session(session)).andExpect(view().name("zoomify"));
		// width, height and tileSize echo the XML attributes (1000, 500, 512), and the options
		// also carry the tile access token.
		JsonNode options = json("/ajax/zoomify/" + p.id + "/img/z1/configure", session).path("configuration").path("options");
		assertEquals(1000, options.path("width").asInt());
		assertEquals(500, options.path("height").asInt());
		assertEquals(512, options.path("tileSize").asInt());
		String token = options.path("token").asText();

		String tile = "/ajax/zoomify/" + p.id + "/img/z1/TileGroup0/0-0-0.jpg";
		// The tile requests carry no session, so the token alone grants access: absent or wrong
		// gives 401, right gives the tile bytes.
		mvc.perform(get(tile)).andExpect(status().isUnauthorized());
		mvc.perform(get(tile).param("t", "x")).andExpect(status().isUnauthorized());
		mvc.perform(get(tile).param("t", token)).andExpect(status().isOk()).andExpect(content().bytes(new byte[] { 5, 6 }));
		// A valid token does not reach tiles that do not exist, and a name containing a colon is
		// answered 404 as well.
		mvc.perform(get("/ajax/zoomify/" + p.id + "/img/z1/TileGroup0/1-0-0.jpg").param("t", token))
				.andExpect(status().isNotFound());
		mvc.perform(get("/ajax/zoomify/" + p.id + "/img/z1/TileGroup0/c:0-0-0.jpg").param("t", token))
				.andExpect(status().isNotFound());
	}

	@Test
	public void sliderStepsThroughTheRepositoryImagesFromTheStartOne() throws Exception {
		MockHttpSession session = anonymousSession();
		// Two JPEG elements and one text/plain element in the same bucket; only the two images
		// match the images group.
		TestProject p = new TestProject().element("img", "a1", "a", "jpg", "image/jpeg", JPEG)
				.element("img", "b1", "b", "jpg", "image/jpeg", JPEG)
				.element("img", "t1", "c", "txt", "text/plain", JPEG);
		importProject(session, p);
		// The origin payload is URL-encoded JSON selecting the images MIME group.
		String payload = URLEncoder.encode("{\"mimeGroups\":[\"images\"]}", "UTF-8");

		mvc.perform(get("/slider/" + p.id + "/img/b1").param("origin", "REPO").param("originPayload", payload)
				.session(session)).andExpect(view().name("slider"));
		JsonNode config = json("/ajax/slider/" + p.id + "/img/b1/configure?origin=REPO&originPayload=" + payload, session);
		assertEquals(2, config.path("slides").size());
		// startIndex must point at the slide for b1, the element the slider was opened on.
		int start = config.path("startIndex").asInt();
		assertEquals("b1", config.path("slides").path(start).path("id").path("hash").asText());
		// a non-image start is refused as an element not found
		mvc.perform(get("/ajax/slider/" + p.id + "/img/t1/configure?origin=REPO&originPayload=" + payload).session(session))
				.andExpect(redirectedUrl("/errors/errorBucketElementNotFound"));
	}

	@Test
	public void zoomifyScenesOfAPlanTakeTheirSizeFromTheElement() throws Exception {
		MockHttpSession session = anonymousSession();
		// A root node on image s1 with a child scene node on the same element carrying a location.
		TestProject p = new TestProject().element("img", "s1", "site", "jpg", "image/jpeg", JPEG).node("root-s", null, "Site", "img", "s1")
				.add(DataType.PROJECT_ELEMENT, row("uuid", "scene-s", "parent_uuid", "root-s", "name", "Scene", "bucket_hash", "img",
						"bucket_element_hash", "s1", "location_lat", 1.5, "location_lng", 2.5));
		// Only the bucket element gets dimensions; the scene's width of 800 must come from here.
		p.data.rows(DataType.BUCKET_ELEMENT).get(0).putAll(row("dimension_width", 800, "dimension_height", 600));
		importProject(session, p);
		JsonNode scene = json("/ajax/zoomify/" + p.id + "/scenes/root-s", session).path("scenes").get(0);
		assertEquals(800, scene.path("options").path("width").asInt());
	}
}
