/*
 * Template for a retention pass: work loads every local identity keyed by account id, asks the
 * subclass which account ids are subject to retention and for how many days, and for each one
 * compares whole days since the last login against that limit. Identities at or past the limit go
 * to the subclass cleanup; the rest are only logged at debug level. Subclasses supply the map, the
 * cleanup and the logger.
 */
package co.melnoria.plantview.local.components.online.retention;

import co.melnoria.components.security.domain.AbstractIdentity;
import co.melnoria.components.time.TimeUtils;
import co.melnoria.plantview.local.components.domain.Identity;
import co.melnoria.plantview.local.components.service.IdentityService;

import java.time.LocalDateTime;
import java.time.temporal.ChronoUnit;
import java.util.List;
import java.util.Map;
import java.util.function.Function;
import java.util.stream.Collectors;

import org.slf4j.Logger;
import org.springframework.beans.factory.annotation.Autowired;

public abstract class MetadataRetentionWorkerAdapter implements MetadataRetentionWorker {

	@Autowired
	protected IdentityService identityService;

	@Override
	public void work(Identity botIdentity) {

		//local users by account id
		Map<String, Identity> identityMap = identityMap();
		
		//map cloud metadata retention users
		Map<String, Integer> accountIdMap = buildIdentityRetentionDaysMap(botIdentity, identityMap);
		
		int mapSize = accountIdMap.size(); 
		
		if (mapSize > 0) {
			// One timestamp taken before the loop gives every identity the same reference instant.
			LocalDateTime now = LocalDateTime.now();
			for (String accountId : accountIdMap.keySet()) {
				Identity identity = identityMap.get(accountId);
				LocalDateTime lastLogin = TimeUtils.toLocalDateTime(identity.getLastAuthTimestamp());
				int retentionDays = accountIdMap.get(accountId);
				String userDetails = identity.getUsername().concat(" | ").concat(identity.getCompanyName());
				// DAYS.between counts whole days, so a login 9 days 23 hours ago with 10 retention
				// days gives 9 and is kept; at 10 full days it is cleaned.
				if (ChronoUnit.DAYS.between(lastLogin, now) >= retentionDays) {
					getLogger().info("{} - retention days reached: last login {}, retention days {}", userDetails, lastLogin, retentionDays);
					cleanIdentityMetadata(botIdentity, identity);
				} else {
					getLogger().debug("{} - last login {}, retention days {}", userDetails, lastLogin, retentionDays);
				}
			}
		} else {
			getLogger().debug("No users found with cloud metadata retention days");
		}
	}

	/**
	 * maps the accountId of each user subject to retention to its retention days
	 */
	protected abstract Map<String, Integer> buildIdentityRetentionDaysMap(Identity botIdentity, Map<String, Identity> identityMap);

	/**
	 * cleans the specified identity cloud repository and/or metadata
	 */
	protected abstract void cleanIdentityMetadata(Identity botIdentity, Identity identity);
	
	protected abstract Logger getLogger();
	
	/**
	 * identityMap() draws from this method, so an override changes the set of identities that work
	 * considers.
	 */
	protected List<Identity> getIdentities() {
		return identityService.listIdentity();
	}

	protected Map<String, Identity> identityMap() {
		return identityMap(getIdentities());
	}
	
	protected Map<String, Identity> identityMap(List<Identity> identities) {
		// Collectors.toMap throws IllegalStateException if two identities share an account id.
		return identities.stream().collect(Collectors.toMap(AbstractIdentity::getAccountId, Function.identity()));
	}
	
	protected String buildUserDetails(Identity identity) {
		return identity.getUsername().concat(" | ").concat(identity.getCompanyName());
	}

}
