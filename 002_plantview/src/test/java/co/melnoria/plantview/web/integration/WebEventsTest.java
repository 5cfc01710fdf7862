/*
 * Before each test, builds a child context with the online profile over wac's parent and a
 * standalone MockMvc around a WebEventsController created in it. The tests then post webhook
 * events or call the UAK filter directly. One case shows a PARAMETERS_CHANGE event makes the
 * service fetch the parameters again from the server. One shows malformed bodies come back as 400
 * with code 12. One shows only the configured app key authenticates, as the bot username. The
 * cleanup resets the bot fields set on shared beans and closes the child context.
 */
package co.melnoria.plantview.web.integration;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.post;
import static org.hamcrest.CoreMatchers.containsString;
import static org.springframework.test.web.servlet.result.MockMvcResultMatchers.content;
import static org.springframework.test.web.servlet.result.MockMvcResultMatchers.status;

import co.melnoria.components.webhooks.events.UAKWebEventsProvider;
import co.melnoria.plantview.config.WebhooksContextConfiguration;
import co.melnoria.plantview.local.components.online.BotConfiguration;
import co.melnoria.plantview.local.components.online.BotConfigurationContextFactory;
import co.melnoria.plantview.local.components.system.service.SystemConfigService;
import co.melnoria.plantview.local.security.uak.WebEventsAuthenticationFilter;
import co.melnoria.plantview.local.web.adivisor.WebhooksRestControllerAdvisor;
import co.melnoria.plantview.local.web.controller.webhooks.WebEventsController;
import co.melnoria.plantview.web.WebAppTestSupport;

import java.util.Optional;

import com.fasterxml.jackson.databind.ObjectMapper;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.springframework.context.annotation.AnnotationConfigApplicationContext;
import org.springframework.http.MediaType;
import org.springframework.http.converter.json.MappingJackson2HttpMessageConverter;
import org.springframework.security.core.Authentication;
import org.springframework.test.util.ReflectionTestUtils;
import org.springframework.test.web.servlet.MockMvc;
import org.springframework.test.web.servlet.setup.MockMvcBuilders;

/**
 * Webhook events, with the online profile's beans (WebhooksContextConfiguration, the events
 * controller, its advice and the UAK filter) wired over the shared root context.
 */
public class WebEventsTest extends WebAppTestSupport {

	private AnnotationConfigApplicationContext online;
	private MockMvc events;

	@Before
	public void startOnlineBeans() {
		online = new AnnotationConfigApplicationContext();
		// The parent is the shared root, not wac, so the child does not see the web context's
		// beans.
		online.setParent(wac.getParent());
		online.getEnvironment().setActiveProfiles("online");
		online.register(WebhooksContextConfiguration.class);
		online.refresh();
		WebEventsController controller = online.getAutowireCapableBeanFactory().createBean(WebEventsController.class);
		// The advisor and the app's ObjectMapper are set by hand because a standalone setup picks
		// up neither from a context. The advisor is what turns unreadable bodies into code 12.
		events = MockMvcBuilders.standaloneSetup(controller).setControllerAdvice(new WebhooksRestControllerAdvisor())
				.setMessageConverters(new MappingJackson2HttpMessageConverter(wac.getBean(ObjectMapper.class))).build();
	}

	@After
	public void closeOnlineBeans() {
		BotConfiguration config = wac.getBean(BotConfigurationContextFactory.class).getBotConfiguration();
		config.setUsername(null);
		config.setEventsAppKey(null);
		online.close();
	}

	@Test
	public void parametersChangeEventRefreshesTheSystemParameters() throws Exception {
		SystemConfigService config = wac.getBean(SystemConfigService.class);
		// With the cached parameters nulled, a non-null value later can only come from the refresh
		// that the event triggers.
		ReflectionTestUtils.setField(config, "systemParameters", null);
		events.perform(post("/web-events/system").contentType(MediaType.APPLICATION_JSON)
				.content("{\"type\":\"PARAMETERS_CHANGE\",\"timestamp\":1700000000000,\"payload\":{\"supportLink\":\"changed\",\"logAccountId\":\"x\"}}"))
				.andExpect(status().isOk()).andExpect(content().string(containsString("\"code\":0")));
		// The refresh finishes after the 200 reply, so this polls up to 100 times at 100 ms
		// intervals, about ten seconds, before asserting.
		for (int i = 0; i < 100 && config.getSystemParameters() == null; i++) {
			Thread.sleep(100);
		}
		assertNotNull(config.getSystemParameters());
		// supportLink holds the server's value, not "changed" from the payload, so the payload
		// only triggers the refresh and its values are not kept.
		assertEquals("http://127.0.0.1/support", config.getSystemParameters().get("supportLink"));
	}

	@Test
	public void unreadableEventIsABadRequest() throws Exception {
		// Both an unknown type value and a body that is not JSON fail to read, and both reach the
		// advisor.
		events.perform(post("/web-events/system").contentType(MediaType.APPLICATION_JSON).content("{\"type\":\"NO_SUCH_TYPE\"}"))
				.andExpect(status().isBadRequest()).andExpect(content().string(containsString("\"code\":12")));
		events.perform(post("/web-events/project").contentType(MediaType.APPLICATION_JSON).content("not json"))
				.andExpect(status().isBadRequest()).andExpect(content().string(containsString("\"code\":12")));
	}

	@Test
	public void appKeyAuthenticatesAsTheBotIdentityOnly() {
		StubAccount.store(wac, false);
		BotConfiguration config = wac.getBean(BotConfigurationContextFactory.class).getBotConfiguration();
		config.setUsername(StubAccount.USERNAME);
		config.setEventsAppKey("h3-app-key");
		WebEventsAuthenticationFilter filter = new WebEventsAuthenticationFilter(new UAKWebEventsProvider());
		// autowireBean fills the filter's dependencies from the child context without registering
		// the filter there.
		online.getAutowireCapableBeanFactory().autowireBean(filter);
		// authenticate is private, so it is called reflectively. An empty Optional means the key
		// was refused.
		Optional<Authentication> bot = ReflectionTestUtils.invokeMethod(filter, "authenticate", "h3-app-key");
		assertTrue(bot.isPresent() && bot.get().isAuthenticated());
		assertEquals(StubAccount.USERNAME, bot.get().getName());
		Optional<Authentication> wrong = ReflectionTestUtils.invokeMethod(filter, "authenticate", "other-key");
		assertFalse(wrong.isPresent());
	}
}
