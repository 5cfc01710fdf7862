/*
 * Retention for demo use: every local identity except the bot's own account gets the same
 * retention days, read once from the bot configuration when Spring finishes injecting the bean,
 * and expired identities are truncated through the identity service.
 */
package co.melnoria.plantview.local.components.online.retention;

import co.melnoria.components.errors.ThrowableUtils;
import co.melnoria.plantview.local.components.domain.Identity;
import co.melnoria.plantview.local.components.online.BotConfigurationContextFactory;
import co.melnoria.plantview.local.components.service.ProjectService;

import java.util.Map;
import java.util.function.Function;
import java.util.stream.Collectors;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.InitializingBean;
import org.springframework.beans.factory.annotation.Autowired;

public class OnlineDemoRetentionWorker extends MetadataRetentionWorkerAdapter implements InitializingBean {

	protected Logger logger = LoggerFactory.getLogger(OnlineDemoRetentionWorker.class);

	@Autowired
	protected ProjectService projectService;
	@Autowired
	private BotConfigurationContextFactory configurationContextFactory;
	
	private int retentionDays;
	
	@Override
	public void afterPropertiesSet() throws Exception {
		// Read only at initialization, so a later change to the configured days takes effect only
		// in a new bean instance.
		retentionDays = configurationContextFactory.getBotConfiguration().getMetadataRetentionDays();
	}
	
	/**
	 * returns all identities except the bot identity using the configured metadata retention days
	 */
	@Override
	protected Map<String, Integer> buildIdentityRetentionDaysMap(Identity botIdentity, Map<String, Identity> identityMap) {
		// Example: accounts bot, a and b with 30 configured days map to {a=30, b=30}; the bot
		// account is never a key.
		return identityMap.keySet().stream()
			.filter(accountId -> !accountId.equals(botIdentity.getAccountId()))
			.collect(Collectors.toMap(Function.identity(), x -> retentionDays));
	}
	
	@Override
	protected void cleanIdentityMetadata(Identity botIdentity, Identity identity) {

		String userDetails = buildUserDetails(identity);
		
		try {

			//truncate identity metadata
			identityService.truncateOnlineDemoIdentity(botIdentity.getAccountId(), identity.getAccountId(), identity.getCompanyId());

			//print truncate message
			logger.info("{} - truncated", userDetails);
	
		} catch (Throwable x) {
			// Any Throwable is caught and logged, so one failed truncation does not stop the loop
			// in work from reaching later identities.
			logger.error(userDetails.concat(" - error cleaning metadata"), ThrowableUtils.resolveCause(x));
		}
	}

	@Override
	protected Logger getLogger() {
		return logger;
	}
	
}
