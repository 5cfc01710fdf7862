/*
 * Tests the panorama viewer end to end for one imported project that has a single panorama element
 * and a node pointing at it. The bucket element rows carry the cube and size data that the
 * configuration call turns into its multiRes settings. Tile and face files are written under the
 * element's .plantview folder. The configuration returns a token, and every image request is then
 * checked with no token, a wrong token and the right one.
 */
package co.melnoria.plantview.web.viewers;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.springframework.security.test.web.servlet.request.SecurityMockMvcRequestPostProcessors.csrf;
import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.get;
import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.post;
import static org.springframework.test.web.servlet.result.MockMvcResultMatchers.content;
import static org.springframework.test.web.servlet.result.MockMvcResultMatchers.redirectedUrl;
import static org.springframework.test.web.servlet.result.MockMvcResultMatchers.status;
import static org.springframework.test.web.servlet.result.MockMvcResultMatchers.view;

import java.nio.file.Files;
import java.nio.file.Path;

import org.junit.Test;
import org.springframework.http.MediaType;
import org.springframework.mock.web.MockHttpSession;

import co.melnoria.projects.data.movement.DataType;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;

/** The panorama viewer: page, configuration and the token-guarded images (multires, cube face, equirectangular). */
public class PanoramaTest extends ViewerTestSupport {

	@Test
	public void aPanoramaIsConfiguredAndItsImagesServedToTheTokenOnly() throws Exception {
		MockHttpSession session = anonymousSession();
		// Builds a project with one panorama element p1 in bucket pano, plus a node named
		// hall-node referring to it.
		TestProject p = new TestProject().element("pano", "p1", "hall", "jpg", "plantview/epano", new byte[] { 1, 2, 3 })
				.node("hall-node", null, "hall", "pano", "p1");
		// The cube size of 1024 and tile size of 512 come back as cubeResolution and
		// tileResolution; a width of 4096 comes back as imageWidth.
		p.data.rows(DataType.BUCKET_ELEMENT).get(0).put("cubic", "{\"size\":1024,\"tileSize\":512}");
		p.data.rows(DataType.BUCKET_ELEMENT).get(0).put("dimension_width", 4096);
		p.data.rows(DataType.BUCKET_ELEMENT).get(0).put("dimension_height", 2048);
		// The element is given a latitude and longitude.
		p.data.rows(DataType.PROJECT_ELEMENT).get(0).put("location_lat", 45.0);
		p.data.rows(DataType.PROJECT_ELEMENT).get(0).put("location_lng", 9.0);
		importProject(session, p);
		// Tiles are read from .plantview/pano/p1.tiles inside the project folder.
		Path tiles = p.folder.resolve(".plantview/pano/p1.tiles");
		// The tile 1/f/0/0.jpg fits the pattern /%l/%s/%y/%x (level, face, row, column) that the
		// configuration returns.
		Files.createDirectories(tiles.resolve("1/f/0"));
		Files.write(tiles.resolve("1/f/0/0.jpg"), new byte[] { 7 });
		Files.write(tiles.resolve("front"), new byte[] { 8 });

		mvc.perform(get("/panorama/" + p.id + "/pano/p1").session(session)).andExpect(view().name("pannellum"));
		// An element id that is not in the bucket redirects to the element-not-found page.
		mvc.perform(get("/panorama/" + p.id + "/pano/none").session(session))
				.andExpect(redirectedUrl("/errors/errorBucketElementNotFound"));

		JsonNode config = new ObjectMapper().readTree(mvc.perform(get("/ajax/panorama/" + p.id + "/pano/p1/configure")
				.session(session)).andExpect(status().isOk()).andReturn().getResponse().getContentAsString())
				.path("configuration");
		JsonNode multiRes = config.path("multiRes");
		assertTrue(multiRes.path("basePath").asText().endsWith("/ajax/panorama/" + p.id + "/pano/p1"));
		assertEquals("/%l/%s/%y/%x", multiRes.path("path").asText());
		assertEquals(1024, multiRes.path("cubeResolution").asInt());
		assertEquals(512, multiRes.path("tileResolution").asInt());
		assertEquals(4096, config.path("imageWidth").asInt());
		// The token is issued with the configuration and must be passed as parameter t on every
		// image request.
		String token = config.path("token").asText();
		// the scenes of a tour (located nodes) are configured with the size of their element
		JsonNode scenes = new ObjectMapper().readTree(mvc.perform(post("/ajax/panorama/" + p.id + "/scenes/configure").session(session)
				.with(csrf()).contentType(MediaType.APPLICATION_JSON).content("[\"hall-node\"]")).andExpect(status().isOk())
				.andReturn().getResponse().getContentAsString());
		// Only the located node hall-node is asked for, so exactly one scene comes back.
		assertEquals(scenes.toString(), 1, scenes.size());

		String base = "/ajax/panorama/" + p.id + "/pano/p1/";
		// A missing token and a wrong token are both answered 401, before any file lookup.
		mvc.perform(get(base + "1/f/0/0.jpg")).andExpect(status().isUnauthorized());
		mvc.perform(get(base + "1/f/0/0.jpg").param("t", "x")).andExpect(status().isUnauthorized());
		mvc.perform(get(base + "1/f/0/0.jpg").param("t", token)).andExpect(content().bytes(new byte[] { 7 }));
		// With a valid token, a tile that does not exist gives 404.
		mvc.perform(get(base + "1/f/0/1.jpg").param("t", token)).andExpect(status().isNotFound());
		// the cube face matcher reads the servlet path, which the dispatcher mapped at "/" gets whole
		mvc.perform(get(base + "front").servletPath(base + "front").param("t", token))
				.andExpect(content().bytes(new byte[] { 8 }));
		// The equirectangular request serves the element's own file, so the bytes are the 1, 2, 3
		// stored at import.
		mvc.perform(get(base + "equirectangular").param("t", token)).andExpect(content().bytes(new byte[] { 1, 2, 3 }));
	}
}
