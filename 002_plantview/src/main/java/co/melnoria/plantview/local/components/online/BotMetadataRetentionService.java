/*
 * Schedules a periodic metadata retention run for the bot identity, using the retention cron from
 * BotConfigurationContextFactory. The task is built and the pool prefix set before the superclass
 * setup runs. The cron is attached only afterwards, and only when the factory reports the bot can
 * be scheduled.
 */
package co.melnoria.plantview.local.components.online;

import co.melnoria.components.system.thread.AbstractSchedulerService;
import co.melnoria.components.system.thread.TaskRunnable;
import co.melnoria.components.system.thread.TaskRunnableAdapter;
import co.melnoria.plantview.local.components.domain.Identity;
import co.melnoria.plantview.local.components.online.retention.MetadataRetentionWorker;

import java.util.Optional;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

@Component
public class BotMetadataRetentionService extends AbstractSchedulerService {
	protected Logger logger = LoggerFactory.getLogger(BotMetadataRetentionService.class);
	
	@Autowired
	private BotConfigurationContextFactory configurationContextFactory;
	@Autowired
	private MetadataRetentionWorker retentionWorker;
	
	private TaskRunnable retentionTask;

	@Override
	public void afterPropertiesSet() throws Exception {
		this.poolPrefix = "meta-retention-";
		retentionTask = TaskRunnableAdapter.build(() -> {
			// Each run looks the identity up again; when none matches the configured username, the
			// run does nothing.
			Optional<Identity> botAccount = configurationContextFactory.getBotIdentity();
			if (botAccount.isPresent()) {
				logger.info("* Metadata retention service starts");
				retentionWorker.work(botAccount.get());
				logger.info("* Metadata retention service ends");
			}
		}, "BotMetadataRetentionService");
		super.afterPropertiesSet();
		configureWorker();
	}

	@Override
	protected Logger getLogger() {
		return this.logger;
	}
	
	private void configureWorker() {
		// Outside online mode, or with an invalid configuration, the task is never configured and
		// so never runs.
		if (configurationContextFactory.canBeScheduled()) {
			String cronExpression = configurationContextFactory.getBotConfiguration().getMetadataRetentionCron();
			configureTask(retentionTask, cronExpression);
			logger.info("Configuration done, cron={}", cronExpression);
		}
	}

}
