/*
 * Tests the player page and the endpoints that serve element files, files next to an element, and
 * thumbnails for imported projects. Each test imports a project in an anonymous session and then
 * requests URLs built from its id, bucket and element hash. The player model supplies the image
 * token that the thumbnail endpoint requires. When no thumbnail exists, the answer is an icon from
 * the webapp's thumbler folder, compared byte for byte.
 */
package co.melnoria.plantview.web.viewers;

import static org.junit.Assert.assertArrayEquals;
import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.get;
import static org.springframework.test.web.servlet.result.MockMvcResultMatchers.content;
import static org.springframework.test.web.servlet.result.MockMvcResultMatchers.header;
import static org.springframework.test.web.servlet.result.MockMvcResultMatchers.model;
import static org.springframework.test.web.servlet.result.MockMvcResultMatchers.redirectedUrl;
import static org.springframework.test.web.servlet.result.MockMvcResultMatchers.status;
import static org.springframework.test.web.servlet.result.MockMvcResultMatchers.view;

import java.nio.file.Files;
import java.nio.file.Path;

import org.junit.Test;
import org.springframework.mock.web.MockHttpSession;

/** The project player, and serving element files, sub-resources and thumbnails. */
public class PlayerAndFilesTest extends ViewerTestSupport {

	@Test
	public void playerOpensAReadableProjectAndRefusesOneWithoutFolder() throws Exception {
		MockHttpSession session = anonymousSession();
		TestProject p = new TestProject();
		importProject(session, p);
		// The player model must carry the merged data, the project and the image token; the
		// thumbnail test reads the token from here.
		mvc.perform(get("/player/" + p.id).session(session)).andExpect(status().isOk()).andExpect(view().name("player"))
				.andExpect(model().attributeExists("merged", "project", "imageToken"));

		TestProject gone = new TestProject();
		importProject(session, gone);
		// Files.delete only removes an empty directory, so the project folder is expected to be
		// empty here.
		Files.delete(gone.folder);
		// Loading the owned list lets the app notice that the folder is gone before the player is
		// requested.
		mvc.perform(get("/projects/list_owned").session(session));
		// an imported project whose folder is gone may only change path or be deleted: access denied
		mvc.perform(get("/player/" + gone.id).session(session)).andExpect(redirectedUrl("/errors/errorAccessDenied"));
	}

	@Test
	public void elementFilesAndSubResourcesAreServedFromTheirBucket() throws Exception {
		MockHttpSession session = anonymousSession();
		// h1 is a text file with content, h2 is a plantview/folder entry with no file, and node n1
		// points at h1.
		TestProject p = new TestProject().element("docs", "h1", "readme", "txt", "text/plain", "hello".getBytes())
				.element("docs", "h2", "tour", null, "plantview/folder", null).node("n1", null, "readme", "docs", "h1");
		importProject(session, p);
		// page.html is placed in the docs bucket folder, next to the element file, to be served as
		// a sub-resource.
		Files.write(p.folder.resolve("docs/page.html"), "<p>".getBytes());

		mvc.perform(get("/bucket/elements/s/" + p.id + "/docs/h1").session(session)).andExpect(status().isOk())
				.andExpect(content().contentTypeCompatibleWith("text/plain")).andExpect(content().string("hello"));
		// /b/e/s is a shorter form of /bucket/elements/s and serves the same file.
		mvc.perform(get("/b/e/s/" + p.id + "/docs/h1").session(session)).andExpect(content().string("hello"));
		// plantview/ types are never streamed
		mvc.perform(get("/bucket/elements/s/" + p.id + "/docs/h2").session(session)).andExpect(status().isNotFound());

		// Sub-resources are sent with max-age=2592000 seconds, which is 30 days.
		mvc.perform(get("/server/serve-element/" + p.id + "/docs/h1/page.html").session(session))
				.andExpect(status().isOk()).andExpect(content().string("<p>"))
				.andExpect(header().string("Cache-Control", "max-age=2592000"));
		// Through node n1 the same page is reached, because n1 refers to element docs/h1.
		mvc.perform(get("/server/serve-node/" + p.id + "/n1/page.html").session(session)).andExpect(content().string("<p>"));
		// An element hash that is not in the bucket gives 404.
		mvc.perform(get("/server/serve-element/" + p.id + "/docs/nope/page.html").session(session))
				.andExpect(status().isNotFound());
	}

	@Test
	public void thumbnailsNeedTheImageTokenAndFallBackToIcons() throws Exception {
		MockHttpSession session = anonymousSession();
		// The bytes start with the JPEG start marker FF D8, and only j1 gets a cached thumbnail
		// folder.
		byte[] jpeg = { (byte) 0xFF, (byte) 0xD8, 1, 2 };
		TestProject p = new TestProject().element("img", "j1", "photo", "jpg", "image/jpeg", jpeg)
				.element("img", "j2", "other", "jpg", "image/jpeg", jpeg)
				.element("img", "t1", "notes", "txt", "text/plain", "x".getBytes());
		importProject(session, p);
		Path thumbs = Files.createDirectories(p.folder.resolve(".plantview/img/j1.thumbs"));
		Files.write(thumbs.resolve("preview.jpg"), new byte[] { 9, 8, 7 });
		String token = (String) mvc.perform(get("/player/" + p.id).session(session)).andReturn().getModelAndView()
				.getModel().get("imageToken");
		String base = "/bucket/elements/thumbnail/" + p.id + "/img/";

		// Without a token or with a wrong one, the answer is 401.
		mvc.perform(get(base + "j1/preview")).andExpect(status().isUnauthorized());
		mvc.perform(get(base + "j1/preview").param("t", "forged")).andExpect(status().isUnauthorized());
		mvc.perform(get(base + "j1/preview").param("t", token)).andExpect(status().isOk())
				.andExpect(content().contentTypeCompatibleWith("image/jpeg")).andExpect(content().bytes(new byte[] { 9, 8, 7 }));
		// Paths are relative to the working directory, so the test must run from the module root.
		byte[] cacheIcon = Files.readAllBytes(Path.of("src/main/webapp/img/thumbler/cache_not_available_preview.png"));
		byte[] txtIcon = Files.readAllBytes(Path.of("src/main/webapp/img/thumbler/txt_cropped.png"));
		// j2 is an image but has no thumbnail, so the cache-not-available icon is sent with status
		// 200.
		assertArrayEquals(cacheIcon, mvc.perform(get(base + "j2/preview").param("t", token)).andExpect(status().isOk())
				.andReturn().getResponse().getContentAsByteArray());
		// A text element asked for its cropped form gets the txt_cropped icon.
		assertArrayEquals(txtIcon, mvc.perform(get(base + "t1/cropped").param("t", token)).andExpect(status().isOk())
				.andReturn().getResponse().getContentAsByteArray());
		// an element that is not in the project gets the data-not-available icon
		assertArrayEquals(Files.readAllBytes(Path.of("src/main/webapp/img/thumbler/data_not_available_preview.png")),
				mvc.perform(get(base + "gone/preview").param("t", token)).andExpect(status().isOk())
						.andReturn().getResponse().getContentAsByteArray());
	}
}
