/*
 * Creates a project through the editor endpoint as the bot account. It then builds a child context
 * with the online profile and posts a PUBLISH event for that project to the events controller. The
 * controller answers code 0 at once and handles the event later, so the test waits by queuing a
 * latch task under the same project key on KeySequentialExecutor. The empty cache afterwards shows
 * the event got no further than the bot's connection check. The cleanup undoes what the test set
 * on shared beans and closes the child context.
 */
package co.melnoria.plantview.web.integration;

import static org.hamcrest.CoreMatchers.containsString;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.springframework.security.test.web.servlet.request.SecurityMockMvcRequestPostProcessors.authentication;
import static org.springframework.security.test.web.servlet.request.SecurityMockMvcRequestPostProcessors.csrf;
import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.post;
import static org.springframework.test.web.servlet.result.MockMvcResultMatchers.content;
import static org.springframework.test.web.servlet.result.MockMvcResultMatchers.status;

import co.melnoria.plantview.api.client.network.NetworkMonitor;
import co.melnoria.plantview.api.client.network.NetworkStatus;
import co.melnoria.plantview.api.client.network.NetworkStatusTestAccess;
import co.melnoria.plantview.config.WebhooksContextConfiguration;
import co.melnoria.plantview.local.components.domain.Identity;
import co.melnoria.plantview.local.components.online.BotConfiguration;
import co.melnoria.plantview.local.components.online.BotConfigurationContextFactory;
import co.melnoria.plantview.local.components.session.LocalProjectCache;
import co.melnoria.plantview.local.components.webhooks.KeySequentialExecutor;
import co.melnoria.plantview.local.security.UserPrincipal;
import co.melnoria.plantview.local.web.adivisor.WebhooksRestControllerAdvisor;
import co.melnoria.plantview.local.web.controller.webhooks.WebEventsController;
import co.melnoria.plantview.web.WebAppTestSupport;

import java.nio.file.Files;
import java.util.Arrays;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import com.fasterxml.jackson.databind.ObjectMapper;

import org.junit.After;
import org.junit.Test;
import org.springframework.context.annotation.AnnotationConfigApplicationContext;
import org.springframework.http.MediaType;
import org.springframework.http.converter.json.MappingJackson2HttpMessageConverter;
import org.springframework.test.web.servlet.MockMvc;
import org.springframework.test.web.servlet.setup.MockMvcBuilders;

/**
 * Project events (online profile's beans in a child context over the shared root): a PUBLISH event
 * for a project of the bot account is accepted and consumed up to the bot's connection check, where
 * the stand-in refuses the licence, so nothing is cached or downloaded.
 */
public class ProjectWebEventsTest extends WebAppTestSupport {

	/**
	 * Built inside the test itself. It is null when the test failed before creating it, hence the
	 * null check in the cleanup.
	 */
	private AnnotationConfigApplicationContext online;

	@After
	public void closeOnlineBeans() {
		// The bot configuration lives in the shared root context, so values left here would carry
		// over into other test classes.
		BotConfiguration config = wac.getBean(BotConfigurationContextFactory.class).getBotConfiguration();
		config.setUsername(null);
		config.setPassword(null);
		config.setEventsLockTimeout(0);
		StubAccount.forgetNetworkStatus(wac);
		if (online != null) {
			online.close();
		}
	}

	@Test
	public void publishEventStopsAtTheBotsLicenceCheck() throws Exception {
		Identity bot = StubAccount.store(wac, false);
		bot.setAuthorities(Arrays.asList("ROLE_READER", "ROLE_SHOW_CONTROLS", "ROLE_CREATE_PROJECT"));
		// Puts an ONLINE status for the account into the monitor. The cleanup removes it again
		// through StubAccount.forgetNetworkStatus.
		NetworkStatusTestAccess.put(wac.getBean(NetworkMonitor.class), StubAccount.ID, NetworkStatus.Status.ONLINE);
		UserPrincipal principal = new UserPrincipal(bot);
		principal.setAuthenticated(true);
		// A fresh folder named with nanoTime keeps the project path from clashing with a folder
		// left by an earlier run.
		String folder = Files.createDirectories(ROOT.resolve("h3-" + System.nanoTime())).toString();
		String body = mvc.perform(post("/ajax/controller/projects/editor").with(authentication(principal)).with(csrf())
				.contentType(MediaType.APPLICATION_JSON).content("{\"name\":\"H3 published\",\"folderPath\":\"" + folder + "\"}"))
				.andExpect(content().string(containsString("\"code\":0"))).andReturn().getResponse().getContentAsString();
		// The new project's id is read from response.id of an answer shaped like
		// {"code":0,"response":{"id":...}}.
		String projectId = new ObjectMapper().readTree(body).at("/response/id").asText();

		BotConfiguration config = wac.getBean(BotConfigurationContextFactory.class).getBotConfiguration();
		config.setUsername(StubAccount.USERNAME);
		config.setPassword(StubAccount.PASSWORD);
		config.setEventsLockTimeout(5000);
		online = new AnnotationConfigApplicationContext();
		// The parent is wac's parent, the shared root, so the child sees root beans but not the
		// web layer. The events controller is created from the child's bean factory and served by
		// its own standalone MockMvc, using the web app's ObjectMapper.
		online.setParent(wac.getParent());
		online.getEnvironment().setActiveProfiles("online");
		online.register(WebhooksContextConfiguration.class);
		online.refresh();
		MockMvc events = MockMvcBuilders.standaloneSetup(online.getAutowireCapableBeanFactory().createBean(WebEventsController.class))
				.setControllerAdvice(new WebhooksRestControllerAdvisor())
				.setMessageConverters(new MappingJackson2HttpMessageConverter(wac.getBean(ObjectMapper.class))).build();
		LocalProjectCache cache = wac.getBean(LocalProjectCache.class);
		// Clearing the account's project caches first makes the final null check depend only on
		// what the event did.
		cache.clearProjectCaches(StubAccount.ID);
		events.perform(post("/web-events/project").contentType(MediaType.APPLICATION_JSON)
				.content("{\"type\":\"PUBLISH\",\"timestamp\":1700000000000,\"projectId\":\"" + projectId + "\",\"payload\":{}}"))
				.andExpect(status().isOk()).andExpect(content().string(containsString("\"code\":0")));
		// The bot's connection check asks the stand-in, which refuses the licence: the event stops there.
		// Events of one project run in order: a later task for it runs once the event is consumed.
		CountDownLatch consumed = new CountDownLatch(1);
		// The latch counts down only after the earlier queued work for this key. If it has not run
		// within 20 seconds, await returns false and the test fails.
		online.getBean(KeySequentialExecutor.class).submit(projectId, consumed::countDown);
		assertTrue(consumed.await(20, TimeUnit.SECONDS));
		assertNull(cache.getProjectSafe(StubAccount.ID, projectId));
	}
}
