/*
 * Base for the MockMvc tests. The static initializer publishes system properties before the Spring
 * runner builds the root and web contexts, which read them at start: an in-memory HSQLDB, folders
 * under a temporary ROOT, and server.* pointing at CentralServerStub on a free port. setUpMvc
 * builds a fresh MockMvc for each test with the app's filters in order. anonymousSession signs a
 * session in through that MockMvc.
 */
package co.melnoria.plantview.web;

import co.melnoria.plantview.config.RootContextConfiguration;
import co.melnoria.plantview.config.WebServletContextConfiguration;
import co.melnoria.plantview.stub.central.CentralServerStub;

import java.nio.file.Files;
import java.nio.file.Path;

import javax.servlet.Filter;

import static org.springframework.security.test.web.servlet.request.SecurityMockMvcRequestPostProcessors.csrf;
import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.get;
import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.post;
import static org.springframework.test.web.servlet.result.MockMvcResultMatchers.status;

import org.junit.Before;
import org.junit.runner.RunWith;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.mock.web.MockHttpSession;
import org.springframework.test.context.ActiveProfiles;
import org.springframework.test.context.ContextConfiguration;
import org.springframework.test.context.ContextHierarchy;
import org.springframework.test.context.junit4.SpringJUnit4ClassRunner;
import org.springframework.test.context.web.WebAppConfiguration;
import org.springframework.test.web.servlet.MockMvc;
import org.springframework.test.web.servlet.setup.MockMvcBuilders;
import org.springframework.web.context.WebApplicationContext;
import org.springframework.web.filter.CharacterEncodingFilter;
import org.springframework.web.filter.HiddenHttpMethodFilter;

/**
 * The web application as the launcher serves it: root and web contexts, security filter chain,
 * over an in-memory HSQLDB that the application migrates itself. Settings that the launcher
 * publishes as system properties are published here before the contexts start.
 */
@RunWith(SpringJUnit4ClassRunner.class)
@WebAppConfiguration("src/main/webapp")
@ContextHierarchy({ @ContextConfiguration(classes = RootContextConfiguration.class),
		@ContextConfiguration(classes = WebServletContextConfiguration.class) })
@ActiveProfiles("security_production")
public abstract class WebAppTestSupport {

	// One temporary directory per JVM. Log, tmp, run, backup, the .auth file and the central
	// folder of CentralServerStub all live under it, and ViewsRenderTest writes its log file here
	// too.
	protected static final Path ROOT;

	/** Port of the central server's stand-in that the app's server.* settings point at. */
	protected static final int CENTRAL_PORT;

	static {
		// A static final field must be assigned, so a checked failure is rethrown unchecked.
		// Loading the class then fails rather than leaving ROOT unset.
		try {
			ROOT = Files.createTempDirectory("plantview-web");
		} catch (Exception x) {
			throw new IllegalStateException(x);
		}
		// These properties are JVM-wide and set once, when the class loads. A later change, such
		// as ViewsRenderTest's swap of datasource.url, affects only contexts started after it.
		System.setProperty("datasource.driver", "org.hsqldb.jdbcDriver");
		System.setProperty("datasource.url", "jdbc:hsqldb:mem:webapp;sql.syntax_mys=true");
		System.setProperty("datasource.username", "SA");
		System.setProperty("datasource.password", "");
		System.setProperty("viinplan.rootpath", ROOT.toString());
		System.setProperty("viinplan.folderlog", ROOT.resolve("log").toString());
		System.setProperty("viinplan.foldertemp", ROOT.resolve("tmp").toString());
		System.setProperty("viinplan.folderpid", ROOT.resolve("run").toString());
		System.setProperty("viinplan.meta.auth", ROOT.resolve(".auth").toString());
		System.setProperty("datasource.backup.path", ROOT.resolve("backup").toString());
		try {
			// Port 0 asks CentralServerStub for a free port, and the port it returns is published
			// as server.port. No test stops it, so the shutdown hook does at JVM exit.
			CENTRAL_PORT = CentralServerStub.start(0, Files.createDirectories(ROOT.resolve("central")));
		} catch (Exception x) {
			throw new IllegalStateException(x);
		}
		Runtime.getRuntime().addShutdownHook(new Thread(CentralServerStub::stop));
		System.setProperty("server.scheme", "http");
		System.setProperty("server.host", "127.0.0.1");
		System.setProperty("server.port", String.valueOf(CENTRAL_PORT));
		System.setProperty("server.context", "/central");
		System.setProperty("server.path", "/api");
	}

	@Autowired
	protected WebApplicationContext wac;

	protected MockMvc mvc;

	/**
	 * The filters in the order that the bootstraps register them, but for the JDBC session
	 * repository: the tests hold their sessions themselves.
	 */
	@Before
	public void setUpMvc() {
		// The second argument forces UTF-8 on both requests and responses, overriding any encoding
		// the client sent.
		CharacterEncodingFilter encoding = new CharacterEncodingFilter("UTF-8", true);
		// The named filters are the beans from the web context, the same instances the app runs.
		// springSecurityFilterChain comes before userPrincipalAdapterFilter, networkFilter and
		// settingsFilter, so those run after authentication is set.
		mvc = MockMvcBuilders.webAppContextSetup(wac)
				.addFilters(encoding, filter("languageAdapterFilter"),
						new HiddenHttpMethodFilter(), filter("serverModeFilter"), filter("springSecurityFilterChain"),
						filter("userPrincipalAdapterFilter"), filter("networkFilter"), filter("settingsFilter"))
				.build();
	}

	private Filter filter(String name) {
		// Fails if no Filter bean has that name, which stops every test at setup.
		return wac.getBean(name, Filter.class);
	}

	/**
	 * A session signed in anonymously, as a user does from the login page.
	 */
	protected MockHttpSession anonymousSession() throws Exception {
		MockHttpSession session = new MockHttpSession(wac.getServletContext());
		// The mockUuid comes from the login view's model. It is posted with a CSRF token, and the
		// redirect that follows leaves the signed-in security context in the session returned.
		String mockUuid = (String) mvc.perform(get("/login").session(session)).andReturn().getModelAndView().getModel().get("mockUuid");
		mvc.perform(post("/auth/login").session(session).param("mockUuid", mockUuid).with(csrf()))
				.andExpect(status().is3xxRedirection());
		return session;
	}
}
