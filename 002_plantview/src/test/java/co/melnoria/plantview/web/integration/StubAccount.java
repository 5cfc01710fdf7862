/*
 * Writes the fixed test account into the local identity repository so tests can act as it without
 * signing in, and clears the network monitor's status for it. store builds the identity with an
 * encoded password and the requested auditing flag. put then inserts or updates it and returns the
 * row read back. forgetNetworkStatus reaches through any proxy to the monitor's private
 * networkStatusCache map.
 */
package co.melnoria.plantview.web.integration;

import co.melnoria.plantview.api.client.network.NetworkMonitor;
import co.melnoria.plantview.local.components.domain.Identity;
import co.melnoria.plantview.local.components.repository.IdentityRepository;
import co.melnoria.plantview.local.security.SecurityEncoder;

import java.util.Date;
import java.util.Map;

import org.springframework.context.ApplicationContext;
import org.springframework.test.util.AopTestUtils;
import org.springframework.test.util.ReflectionTestUtils;

/**
 * The account of the central server stand-in's default settings, stored locally as a previous
 * sign-in leaves it (the stand-in grants no licence, so no sign-in stores it here).
 */
public final class StubAccount {

	public static final String ID = "acc-1";
	public static final String USERNAME = "user@example.com";
	public static final String PASSWORD = "secret";
	public static final String COMPANY = "cmp1";

	private StubAccount() {
	}

	public static Identity store(ApplicationContext ctx, boolean auditing) {
		Identity identity = new Identity();
		identity.setAccountId(ID);
		identity.setUsername(USERNAME);
		// The password goes through the context's SecurityEncoder before storage and is not stored
		// in plain form.
		identity.setPassword(ctx.getBean(SecurityEncoder.class).encode(PASSWORD));
		identity.setCompanyId(COMPANY);
		identity.setCompanyName("Example company");
		identity.setAuditingActive(auditing);
		identity.setLastAuthTimestamp(new Date());
		return put(ctx, identity);
	}

	/** Stores the identity as it is (insert or update). */
	public static Identity put(ApplicationContext ctx, Identity identity) {
		IdentityRepository repository = ctx.getBean(IdentityRepository.class);
		if (repository.existsIdentity(identity.getAccountId())) {
			repository.updateIdentity(identity);
		} else {
			repository.insertIdentity(identity);
		}
		// Returns the row read back from the repository, not the object passed in, so callers see
		// the stored values.
		return repository.selectIdentity(identity.getAccountId());
	}

	/** Forgets the network status the monitor holds for the account (none: treated as online). */
	@SuppressWarnings("unchecked")
	public static void forgetNetworkStatus(ApplicationContext ctx) {
		// getTargetObject unwraps a proxy, because the field lives on the target object and not on
		// the proxy.
		Object monitor = AopTestUtils.getTargetObject(ctx.getBean(NetworkMonitor.class));
		((Map<String, ?>) ReflectionTestUtils.getField(monitor, "networkStatusCache")).remove(ID);
	}
}
