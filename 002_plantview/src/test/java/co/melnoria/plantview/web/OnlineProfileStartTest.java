/*
 * Starts the application context under the "online" profile on its own in-memory HSQLDB in MySQL
 * syntax. It then checks that health answers, that an empty JSON body posted to a license
 * scan-module path gets 400, and that a system web-event post gets 403. The datasource.url system
 * property is swapped before the context starts and restored after the class. @DirtiesContext
 * drops this context afterwards, so later test classes do not reuse it.
 */
package co.melnoria.plantview.web;

import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.get;
import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.post;
import static org.springframework.test.web.servlet.result.MockMvcResultMatchers.status;

import co.melnoria.plantview.config.RootContextConfiguration;
import co.melnoria.plantview.config.WebServletContextConfiguration;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.springframework.http.MediaType;
import org.springframework.test.annotation.DirtiesContext;
import org.springframework.test.context.ActiveProfiles;
import org.springframework.test.context.ContextConfiguration;
import org.springframework.test.context.ContextHierarchy;

/**
 * The online profile starts on the database the launcher gives it (HSQLDB in MySQL syntax),
 * migrated from classpath:/db/external/. Its own database: the two profiles' migrations differ.
 * The levels repeated here make the profiles of this class apply to the inherited hierarchy.
 */
@ContextHierarchy({ @ContextConfiguration(classes = RootContextConfiguration.class, inheritLocations = false),
		@ContextConfiguration(classes = WebServletContextConfiguration.class, inheritLocations = false) })
@ActiveProfiles("online")
@DirtiesContext
public class OnlineProfileStartTest extends WebAppTestSupport {

	private static String sharedUrl;

	@BeforeClass
	public static void ownDatabase() {
		// System.setProperty returns the value it replaces; that value is kept so that
		// sharedDatabase can put it back for the classes that follow.
		sharedUrl = System.setProperty("datasource.url", "jdbc:hsqldb:mem:online;sql.syntax_mys=true");
	}

	@AfterClass
	public static void sharedDatabase() {
		System.setProperty("datasource.url", sharedUrl);
	}

	@Test
	public void startsWithTheOnlineSettings() throws Exception {
		mvc.perform(get("/health")).andExpect(status().isOk());
		String path = "/license/scan_module/1.0";
		// MockMvc leaves the servlet path empty unless it is set. Here it is set to the whole
		// path, so the request is dispatched by its full servlet path.
		mvc.perform(post(path).servletPath(path).contentType(MediaType.APPLICATION_JSON).content("{}"))
				.andExpect(status().isBadRequest());
		mvc.perform(post("/web-events/system").contentType(MediaType.APPLICATION_JSON).content("{}"))
				.andExpect(status().isForbidden());
	}
}
