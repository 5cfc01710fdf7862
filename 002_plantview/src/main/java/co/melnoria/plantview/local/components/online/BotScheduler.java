/*
 * Runs BotTask on a cron schedule using a single-threaded Spring task scheduler.
 * afterPropertiesSet initializes the scheduler and schedules the task only when the configuration
 * factory allows it; otherwise bot stays null. destroy cancels the scheduled task, interrupting a
 * running one, and stops the executor at once.
 */
package co.melnoria.plantview.local.components.online;

import java.util.concurrent.ScheduledFuture;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.DisposableBean;
import org.springframework.beans.factory.InitializingBean;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.scheduling.concurrent.ThreadPoolTaskScheduler;
import org.springframework.scheduling.support.CronTrigger;
import org.springframework.stereotype.Service;

@Service
public class BotScheduler implements InitializingBean, DisposableBean {

	private static Logger logger = LoggerFactory.getLogger(BotScheduler.class);

	protected ThreadPoolTaskScheduler scheduler = new ThreadPoolTaskScheduler();

	protected ScheduledFuture<?> bot;

	@Autowired
	private BotConfigurationContextFactory configurationContextFactory;

	@Autowired
	protected BotTask botTask;

	/**
	 * By default has pool size set to 1.
	 */
	public BotScheduler() {
		// With a single thread, at most one bot run executes at a time.
		scheduler.setPoolSize(1);
		scheduler.setThreadNamePrefix("online-bot-");
		scheduler.setAwaitTerminationSeconds(20);
		// On shutdown a running task is not waited for.
		scheduler.setWaitForTasksToCompleteOnShutdown(false);
		// Rejected executions and run errors are only logged. The error handler does not rethrow,
		// so one failing run does not stop later cron runs.
		scheduler.setRejectedExecutionHandler((r, e) -> {
			logger.error("Execution of BOT service was rejected");
		});
		scheduler.setErrorHandler(t -> {
			logger.error("Execution of BOT service ended with unexpected error", t);
		});
	}

	@Override
	public void afterPropertiesSet() throws Exception {
		if(configurationContextFactory.canBeScheduled()) {
			scheduler.initialize();
			String cron = configurationContextFactory.getBotConfiguration().getCron();
			// An invalid cron expression makes CronTrigger throw IllegalArgumentException, which
			// fails bean initialization.
			bot = scheduler.schedule(botTask, new CronTrigger(cron));
			logger.info("Scheduler configuration done, cron=".concat(cron));
		}
	}

	@Override
	public void destroy() throws Exception {
		// bot is null when scheduling was not allowed, and then destroy does nothing.
		if(bot != null) {
			bot.cancel(true);
			scheduler.getScheduledExecutor().shutdownNow();
		}
	}
}
