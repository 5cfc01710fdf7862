/*
 * Runs the metadata retention workers against the web application context of WebAppTestSupport and
 * its shared database. user stores an identity whose last login lies a given number of days back,
 * and StubAccount.store adds the bot account the workers run as. The online worker deletes nothing
 * when the server names no accounts, while the demo worker removes only identities past the
 * configured number of days.
 */
package co.melnoria.plantview.local.components.online;

import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import co.melnoria.components.rest.ResponeStatus;
import co.melnoria.components.rest.ResponseWrapper;
import co.melnoria.plantview.api.client.online.OnlineApi;
import co.melnoria.plantview.local.components.domain.Identity;
import co.melnoria.plantview.local.components.online.retention.MetadataRetentionWorker;
import co.melnoria.plantview.local.components.online.retention.OnlineDemoRetentionWorker;
import co.melnoria.plantview.local.components.online.retention.OnlineRetentionWorker;
import co.melnoria.plantview.local.components.service.IdentityService;
import co.melnoria.plantview.web.WebAppTestSupport;
import co.melnoria.plantview.web.integration.StubAccount;

import java.util.Arrays;
import java.util.Date;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import org.junit.Test;

/** Metadata retention of local identities. */
public class MetadataRetentionTest extends WebAppTestSupport {

	private Identity user(String accountId, int daysSinceLogin) {
		Identity identity = new Identity();
		identity.setAccountId(accountId);
		identity.setUsername(accountId + "@example.com");
		identity.setCompanyId("co-" + accountId);
		identity.setCompanyName("Company " + accountId);
		// Days times 86,400,000 ms; the long literal keeps the product from overflowing int, e.g.
		// 400 days is 34,560,000,000 ms.
		identity.setLastAuthTimestamp(new Date(System.currentTimeMillis() - daysSinceLogin * 86_400_000L));
		return StubAccount.put(wac, identity);
	}

	@Test
	public void onlineRetentionAsksTheServerAndKeepsUsersWhileTheLicenceIsRefused() {
		Identity bot = StubAccount.store(wac, false);
		user("h2-online-user", 400);
		ResponseWrapper<Map<String, Integer>> days = wac.getBean(OnlineApi.class).findAccountWithMetadataRetention(bot.getAccountId(),
				new HashSet<>(Arrays.asList(bot.getAccountId(), "h2-online-user")));
		// The server answers with an empty map for both accounts, so no retention applies to the
		// 400-day user.
		assertTrue(ResponeStatus.isOK(days));
		assertTrue(days.getResponse().isEmpty());

		// In this context the retentionWorker bean must be the online variant.
		MetadataRetentionWorker worker = (MetadataRetentionWorker) wac.getBean("retentionWorker");
		assertTrue(worker instanceof OnlineRetentionWorker);
		worker.work(bot);
		assertNotNull(wac.getBean(IdentityService.class).selectIdentity("h2-online-user"));
	}

	@Test
	public void demoRetentionTruncatesOnlyUsersPastTheRetentionDays() throws Exception {
		Identity bot = StubAccount.store(wac, false);
		user("h2-demo-due", 3);
		user("h2-demo-recent", 0);
		BotConfiguration config = wac.getBean(BotConfigurationContextFactory.class).getBotConfiguration();
		int before = config.getMetadataRetentionDays();
		// With 2 days, the 3-day user is due and the 0-day user is not; the setting is restored in
		// finally because the bean is shared with other tests.
		config.setMetadataRetentionDays(2);
		try {
			// limited to this test's identities: the database is shared with other tests
			OnlineDemoRetentionWorker worker = new OnlineDemoRetentionWorker() {
				@Override
				protected List<Identity> getIdentities() {
					return super.getIdentities().stream().filter(i -> i.getAccountId().startsWith("h2-demo")
							|| i.getAccountId().equals(bot.getAccountId())).collect(Collectors.toList());
				}
			};
			// The worker is built outside the container, so autowiring and afterPropertiesSet must
			// be applied by hand before work.
			wac.getAutowireCapableBeanFactory().autowireBean(worker);
			worker.afterPropertiesSet();
			worker.work(bot);
		} finally {
			config.setMetadataRetentionDays(before);
		}
		IdentityService identities = wac.getBean(IdentityService.class);
		assertNull(identities.selectIdentity("h2-demo-due"));
		assertNotNull(identities.selectIdentity("h2-demo-recent"));
		// The bot itself is kept, even though it passes the filter.
		assertNotNull(identities.selectIdentity(bot.getAccountId()));
	}
}
