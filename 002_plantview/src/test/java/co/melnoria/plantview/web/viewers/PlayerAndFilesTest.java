package co.melnoria.plantview.web.viewers;

import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.get;
import static org.springframework.test.web.servlet.result.MockMvcResultMatchers.content;
import static org.springframework.test.web.servlet.result.MockMvcResultMatchers.model;
import static org.springframework.test.web.servlet.result.MockMvcResultMatchers.status;
import static org.springframework.test.web.servlet.result.MockMvcResultMatchers.view;

import org.junit.Test;
import org.springframework.mock.web.MockHttpSession;

public class PlayerAndFilesTest extends ViewerTestSupport {

	@Test
	public void playerShowsAnImportedProjectWithItsImageToken() throws Exception {
		MockHttpSession session = anonymousSession();
		TestProject p = new TestProject().element("b1", "docs", "h1", "readme", "txt", "text/plain", "hello".getBytes());
		importProject(session, p);
		mvc.perform(get("/player/" + p.id).session(session)).andExpect(status().isOk()).andExpect(view().name("player"))
				.andExpect(model().attributeExists("merged", "project", "imageToken"));
		mvc.perform(get("/bucket/elements/s/" + p.id + "/b1/h1").session(session)).andExpect(status().isOk())
				.andExpect(content().string("hello"));
	}
}
