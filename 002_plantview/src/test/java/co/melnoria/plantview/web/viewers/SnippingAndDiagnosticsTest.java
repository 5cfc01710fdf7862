/*
 * Exercises endpoints that act on the machine the app runs on: screen snipping, the text reader
 * for the workspace log, and control-panel shortcuts. FROM_OUTSIDE makes a request look as if it
 * came from another host, which is how local-only access is tested. Steps that need a display or a
 * machine without Windows are guarded with assumeTrue, so where the condition fails the rest of
 * that test is skipped, not failed, while checks placed before the assumption still run
 * everywhere.
 */
package co.melnoria.plantview.web.viewers;

import static org.hamcrest.CoreMatchers.containsString;
import static org.junit.Assert.assertEquals;
import static org.junit.Assume.assumeTrue;
import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.get;
import static org.springframework.test.web.servlet.result.MockMvcResultMatchers.content;
import static org.springframework.test.web.servlet.result.MockMvcResultMatchers.header;
import static org.springframework.test.web.servlet.result.MockMvcResultMatchers.redirectedUrl;
import static org.springframework.test.web.servlet.result.MockMvcResultMatchers.status;
import static org.springframework.test.web.servlet.result.MockMvcResultMatchers.view;

import java.awt.GraphicsEnvironment;
import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.nio.file.Files;

import javax.imageio.ImageIO;

import org.junit.Test;
import org.springframework.mock.web.MockHttpSession;
import org.springframework.test.web.servlet.request.RequestPostProcessor;

/** Screen snipping, the workspace log reader and desktop shortcuts. */
public class SnippingAndDiagnosticsTest extends ViewerTestSupport {

	private static final RequestPostProcessor FROM_OUTSIDE = r -> {
		r.setRemoteAddr("10.1.2.3");
		r.setServerName("workspace.example");
		return r;
	};

	@Test
	public void snippingCapturesTheScreenAsAPngNamedAfterTheElement() throws Exception {
		MockHttpSession session = anonymousSession();
		// The element is named "plan", so the attachment filename checked below starts with
		// "plan_".
		TestProject p = new TestProject().element("img", "s1", "plan", "jpg", "image/jpeg", new byte[] { 1 });
		importProject(session, p);
		// an unknown element is not found before the screen is touched
		mvc.perform(get("/snipping/" + p.id + "/img/none").param("screenX", "0").param("screenY", "0")
				.param("width", "4").param("height", "3").session(session)).andExpect(status().isNotFound());
		// the server's screen is not given to a caller from another machine
		mvc.perform(get("/snipping/" + p.id + "/img/s1").param("screenX", "0").param("screenY", "0")
				.param("width", "4").param("height", "3").session(session).with(FROM_OUTSIDE)).andExpect(status().isUnauthorized());
		// Robot needs a display (CI runs the tests under xvfb-run)
		assumeTrue(!GraphicsEnvironment.isHeadless());
		// A 4 by 3 region captured at 0,0 must come back as a PNG attachment whose decoded image
		// has those same dimensions.
		byte[] png = mvc.perform(get("/snipping/" + p.id + "/img/s1").param("screenX", "0").param("screenY", "0")
				.param("width", "4").param("height", "3").session(session)).andExpect(status().isOk())
				.andExpect(header().string("Content-Type", containsString("image/png")))
				.andExpect(header().string("Content-Disposition", containsString("attachment;filename=plan_")))
				.andReturn().getResponse().getContentAsByteArray();
		BufferedImage image = ImageIO.read(new ByteArrayInputStream(png));
		assertEquals(4, image.getWidth());
		assertEquals(3, image.getHeight());
	}

	@Test
	public void theLogReaderShowsTheWorkspaceLogToLocalCallersOnly() throws Exception {
		Files.createDirectories(ROOT.resolve("log"));
		// Two lines written here must come back with "<br/>" after each line, the last one
		// included.
		Files.write(ROOT.resolve("log/viinplan.log"), "first line\nsecond line\n".getBytes());
		Object buffer = mvc.perform(get("/textreader/plantview-log")).andExpect(status().isOk())
				.andExpect(view().name("textreader")).andReturn().getModelAndView().getModel().get("textreader_buffer");
		assertEquals("first line<br/>second line<br/>", String.valueOf(buffer));
		// A remote caller is redirected to the access-denied page instead of seeing the log.
		mvc.perform(get("/textreader/plantview-log").with(FROM_OUTSIDE))
				.andExpect(redirectedUrl("/errors/errorAccessDenied"));
		// These shortcuts answer a remote caller differently from the log page: HTTP 200 with a
		// JSON body whose status field is 401.
		for (String shortcut : new String[] { "plantview-log-folder", "plantview-proxy", "plantview-ini" }) {
			mvc.perform(get("/textreader/" + shortcut).with(FROM_OUTSIDE)).andExpect(status().isOk())
					.andExpect(content().string(containsString("\"status\":401")));
		}
	}

	@Test
	public void theControlPanelShortcutReportsAProgramThatCannotRun() throws Exception {
		// control.exe is looked for under %windir%, which a Linux machine does not have
		assumeTrue(System.getenv("windir") == null && System.getenv("WINDIR") == null);
		MockHttpSession session = anonymousSession();
		// The file-associations applet answers HTTP 200 with code 12 in its JSON body when the
		// program cannot run.
		mvc.perform(get("/ajax/controller/control-panel/folder-options/file-associations").session(session))
				.andExpect(status().isOk()).andExpect(content().string(containsString("\"code\":12")));
		// an unknown applet runs nothing and answers an empty response
		mvc.perform(get("/ajax/controller/control-panel/folder-options/other").session(session))
				.andExpect(content().string("{}"));
	}
}
