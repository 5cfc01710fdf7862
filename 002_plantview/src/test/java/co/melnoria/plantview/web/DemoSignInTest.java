/*
 * Signs in through the demo login page with the production security profile and the "demo" profile
 * active. This class declares its own context hierarchy and database instead of extending
 * WebAppTestSupport. @BeforeClass points "datasource.url" at a separate in-memory HSQLDB before
 * the contexts start, and @AfterClass restores the previous value. The test registers a bot
 * identity and names it in the bot configuration. It then reads the one-time passphrase that the
 * login page puts on its request, signs in with it, and shows that a replay in a new session
 * fails.
 */
package co.melnoria.plantview.web;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.springframework.security.test.web.servlet.request.SecurityMockMvcRequestPostProcessors.csrf;
import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.get;
import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.post;
import static org.springframework.test.web.servlet.result.MockMvcResultMatchers.redirectedUrl;
import static org.springframework.test.web.servlet.result.MockMvcResultMatchers.view;

import co.melnoria.plantview.config.RootContextConfiguration;
import co.melnoria.plantview.config.WebServletContextConfiguration;
import co.melnoria.plantview.local.components.domain.Identity;
import co.melnoria.plantview.local.components.online.BotConfigurationContextFactory;
import co.melnoria.plantview.local.components.service.IdentityService;
import co.melnoria.plantview.local.security.DemoPassphraseHandler;
import co.melnoria.plantview.local.security.SecurityEncoder;
import co.melnoria.plantview.local.security.UserPrincipal;

import javax.servlet.Filter;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.mock.web.MockHttpSession;
import org.springframework.security.core.context.SecurityContext;
import org.springframework.security.web.context.HttpSessionSecurityContextRepository;
import org.springframework.test.context.ActiveProfiles;
import org.springframework.test.context.ContextConfiguration;
import org.springframework.test.context.ContextHierarchy;
import org.springframework.test.context.junit4.SpringJUnit4ClassRunner;
import org.springframework.test.context.web.WebAppConfiguration;
import org.springframework.test.web.servlet.MockMvc;
import org.springframework.test.web.servlet.setup.MockMvcBuilders;
import org.springframework.web.context.WebApplicationContext;

/**
 * Demo sign-in: the app's contexts once more with the demo profile (Spring reads the profiles of a
 * hierarchy from the class declaring it, hence not a subclass of WebAppTestSupport), over their own
 * in-memory database that the app migrates itself, so the startup housekeeping leaves the shared one alone.
 */
@RunWith(SpringJUnit4ClassRunner.class)
@WebAppConfiguration("src/main/webapp")
@ContextHierarchy({ @ContextConfiguration(classes = RootContextConfiguration.class),
		@ContextConfiguration(classes = WebServletContextConfiguration.class) })
@ActiveProfiles({ "security_production", "demo" })
public class DemoSignInTest {

	// This holds the "datasource.url" value from before this class so @AfterClass can put it back.
	private static String sharedUrl;

	@Autowired
	private WebApplicationContext wac;

	@BeforeClass
	public static void ownDatabase() {
		// Reading ROOT triggers WebAppTestSupport's static initialization before this class's
		// contexts are built.
		assertNotNull(WebAppTestSupport.ROOT);
		sharedUrl = System.getProperty("datasource.url");
		System.setProperty("datasource.url", "jdbc:hsqldb:mem:webapp-demo;sql.syntax_mys=true");
	}

	@AfterClass
	public static void sharedDatabase() {
		System.setProperty("datasource.url", sharedUrl);
	}

	@Test
	public void passphraseOfTheDemoPageSignsInAThrowAwayAccountOnce() throws Exception {
		// The three filters are added in this order: server mode, the Spring Security chain, then
		// the principal adapter.
		MockMvc mvc = MockMvcBuilders.webAppContextSetup(wac).addFilters(filter("serverModeFilter"),
				filter("springSecurityFilterChain"), filter("userPrincipalAdapterFilter")).build();
		Identity bot = new Identity();
		bot.setAccountId("bot-demo");
		bot.setUsername("bot@demo.test");
		// The password is stored encoded with the context's own SecurityEncoder.
		bot.setPassword(wac.getBean(SecurityEncoder.class).encode("x"));
		bot.setCompanyId("cmp-bot-demo");
		bot.setCompanyName("Bot company");
		bot.setProfileId("");
		bot.addAuthority("ROLE_READER");
		IdentityService identities = wac.getBean(IdentityService.class);
		identities.synchronizeIdentity(bot);
		// The bot configuration is pointed at the identity just synchronized.
		wac.getBean(BotConfigurationContextFactory.class).getBotConfiguration().setUsername(bot.getUsername());

		MockHttpSession session = new MockHttpSession(wac.getServletContext());
		// The demo login view exposes its passphrase as a request attribute, which the test reads
		// back.
		String chaos = (String) mvc.perform(get("/login").session(session)).andExpect(view().name("login_demo")).andReturn()
				.getRequest().getAttribute(DemoPassphraseHandler.DEMO_PASSPHRASE_PARAMETER);
		assertEquals(26, chaos.length());
		// The passphrase is posted as parameter "ad1974" with a CSRF token, in the same session as
		// the page that issued it.
		mvc.perform(post("/auth/login").session(session).param("ad1974", chaos).with(csrf()))
				.andExpect(redirectedUrl("/projects/list_owned"));
		UserPrincipal principal = (UserPrincipal) ((SecurityContext) session
				.getAttribute(HttpSessionSecurityContextRepository.SPRING_SECURITY_CONTEXT_KEY)).getAuthentication().getPrincipal();
		// The signed-in principal is a new account with an "iden_" id and a "comp_" company, not
		// the bot identity.
		assertTrue(principal.getAccountId().startsWith("iden_"));
		assertTrue(identities.selectIdentity(principal.getAccountId()).getCompanyId().startsWith("comp_"));

		MockHttpSession replay = new MockHttpSession(wac.getServletContext());
		// Posting the same passphrase again from a fresh session fails and stores no security
		// context, so each passphrase signs in only once.
		mvc.perform(post("/auth/login").session(replay).param("ad1974", chaos).with(csrf())).andExpect(redirectedUrl("/login?error"));
		assertNull(replay.getAttribute(HttpSessionSecurityContextRepository.SPRING_SECURITY_CONTEXT_KEY));
	}

	private Filter filter(String name) {
		return wac.getBean(name, Filter.class);
	}
}
