/*
 * Two checks on the online bot, both run inside the shared web application context `wac` that
 * WebAppTestSupport provides. The first sets the bot's credentials and confirms that the identity
 * API answers 401103 for that account. It then shows that BotTask ends with no remote identity and
 * no company configurations. The second skips the sign-in: it stores an identity, synchronizes one
 * expired company into BotService and builds that company's configuration. It runs BotWorker on a
 * hand-built context and then checks the folder moves and the written space report. Both tests
 * change one BotConfiguration held by a context bean, so the @After reset must run after each
 * test.
 */
package co.melnoria.plantview.local.components.online;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import co.melnoria.components.rest.ResponseWrapper;
import co.melnoria.plantview.api.client.identities.IdentityApi;
import co.melnoria.plantview.local.components.analyzer.engine.AnalyzerContextFactory;
import co.melnoria.plantview.local.components.domain.Identity;
import co.melnoria.plantview.local.components.io.service.IOService;
import co.melnoria.plantview.local.components.online.domain.BotCompany;
import co.melnoria.plantview.local.components.online.service.BotService;
import co.melnoria.plantview.local.components.service.LocalStorageService;
import co.melnoria.plantview.local.components.service.ProjectCleanerService;
import co.melnoria.plantview.local.components.service.ProjectDataMoveService;
import co.melnoria.plantview.local.components.service.ProjectElementService;
import co.melnoria.plantview.local.components.service.ProjectService;
import co.melnoria.plantview.local.components.service.StorageDownloadService;
import co.melnoria.plantview.local.components.service.StorageProjectService;
import co.melnoria.plantview.local.i18n.LocalMessages;
import co.melnoria.plantview.web.WebAppTestSupport;
import co.melnoria.plantview.web.integration.StubAccount;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Collections;
import java.util.Date;

import org.junit.After;
import org.junit.Test;

/**
 * The online bot against the central server stand-in. Its sign-in is refused (no licence), so
 * the run ends there; the worker behind it runs on its own inputs.
 */
public class OnlineBotTest extends WebAppTestSupport {

	/**
	 * The BotConfiguration belongs to a bean of the shared application context, so it outlives
	 * each test. Clearing username, password and path stops one test's settings from reaching the
	 * next.
	 */
	@After
	public void resetBotConfiguration() {
		BotConfiguration config = wac.getBean(BotConfigurationContextFactory.class).getBotConfiguration();
		config.setUsername(null);
		config.setPassword(null);
		config.setPath(null);
	}

	@Test
	public void botRunStopsWhenTheServerRefusesTheLicence() {
		// The credentials go onto the shared configuration before the task runs.
		BotConfigurationContextFactory factory = wac.getBean(BotConfigurationContextFactory.class);
		factory.getBotConfiguration().setUsername(StubAccount.USERNAME);
		factory.getBotConfiguration().setPassword(StubAccount.PASSWORD);
		// The identity API is called directly with the same credentials to pin the exact refusal
		// code. The assertions on the task below then describe that refusal.
		ResponseWrapper<Identity> identity = wac.getBean(IdentityApi.class).getIdentity(StubAccount.USERNAME, StubAccount.PASSWORD, true);
		assertEquals(Integer.valueOf(401103), identity.getCode());

		// After the refused sign-in, `run` returns with no remote identity. It has also built no
		// company configuration, so nothing else was started.
		BotTask task = wac.getBean(BotTask.class);
		task.run();
		assertFalse(task.getRemoteBotIdentity().isPresent());
		assertTrue(factory.getBotCompanyConfigurationList().isEmpty());
	}

	@Test
	public void workerCleansAndLocksAnExpiredCompanyAndReportsItsSpace() throws Exception {
		// This stored identity is later passed to the worker context as its bot.
		Identity bot = StubAccount.store(wac, false);
		BotConfigurationContextFactory factory = wac.getBean(BotConfigurationContextFactory.class);
		// The temp folder under ROOT becomes the bot's common path, and company folders are
		// resolved below it.
		Path common = Files.createTempDirectory(ROOT, "bot");
		factory.getBotConfiguration().setPath(common);

		BotCompany company = new BotCompany();
		company.setId(StubAccount.COMPANY);
		company.setName("Example company");
		company.setSecret("secret-h1");
		// 24 × 60 × 60 × 1000 = 86 400 000 ms, so the expiration is exactly one day before now.
		company.setExpiration(new Date(System.currentTimeMillis() - 86_400_000L));
		BotService botService = wac.getBean(BotService.class);
		// Synchronizing the same company id twice, the second time with a new name, must update
		// the stored entry. The lookup by id below then returns "Renamed company".
		botService.synchronizeBotCompanies("bot-h1", Collections.singletonList(company));
		company.setName("Renamed company");
		botService.synchronizeBotCompanies("bot-h1", Collections.singletonList(company));
		BotCompany stored = botService.mapBotCompanies("bot-h1").get(StubAccount.COMPANY);
		assertEquals("Renamed company", stored.getName());

		// The expected path shows that the company folder is named by its secret, "secret-h1", and
		// not by its id.
		BotCompanyConfiguration companyConfig = factory.buildCompanyConfiguration(stored, true);
		assertEquals(common.resolve("secret-h1"), companyConfig.getPath());
		// The folder seeded here lets the test see that the worker cleared the company's data.
		Files.createDirectories(companyConfig.getPath().resolve("obsolete-project"));

		// The context is assembled from context beans plus the company configuration, the bot
		// identity and an empty list. This lets BotWorker run directly, without the sign-in that
		// stops BotTask.
		BotWorkerContext context = new BotWorkerContext(wac.getBean(LocalMessages.class), wac.getBean(ProjectDataMoveService.class),
				wac.getBean(StorageProjectService.class), wac.getBean(LocalStorageService.class), wac.getBean(StorageDownloadService.class),
				wac.getBean(ProjectService.class), wac.getBean(ProjectElementService.class), wac.getBean(IOService.class),
				wac.getBean(AnalyzerContextFactory.class), wac.getBean(ProjectCleanerService.class), wac.getBean(BotCacheAnalyzer.class),
				wac.getBean(BotProjectDataCleaner.class), wac.getBean(BotProjectDataDownloader.class),
				wac.getBean(BotProjectMetaDownloader.class), wac.getBean(BotDiskSpaceService.class), companyConfig, bot,
				Collections.emptyList());
		// Three checks follow the run. The context reports locked, the company path no longer
		// exists and the locked path is a directory. The seeded project is not inside it, so the
		// data was removed as well as moved.
		wac.getBean(BotWorker.class).run(context);
		assertTrue(context.locked());
		assertFalse(Files.exists(companyConfig.getPath()));
		assertTrue(Files.isDirectory(companyConfig.getLockedPath()));
		assertFalse(Files.exists(companyConfig.getLockedPath().resolve("obsolete-project")));

		// The space report is read back from ROOT/central/state.json. All whitespace is stripped
		// so the regex does not depend on JSON layout, and "(?s)" lets ".*" cross line breaks. The
		// report must hold a usedSpace entry keyed "cmp1" with a reportDate inside it.
		wac.getBean(BotDiskSpaceService.class).syncUsedSpaceAdministration(context);
		String state = new String(Files.readAllBytes(ROOT.resolve("central").resolve("state.json")), "UTF-8");
		assertTrue(state, state.replaceAll("\\s", "").matches("(?s).*\"usedSpace\":\\{\"cmp1\":\\{.*\"reportDate\".*"));
	}
}
