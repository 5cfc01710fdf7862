/*
 * Gives subclasses a one-thread cron scheduler tied to the Spring bean life cycle.
 * afterPropertiesSet starts the scheduler, configureTask adds tasks and records their futures, and
 * destroy cancels those futures before shutting the scheduler down. The scheduler must be started
 * before the first configureTask call, so subclasses call it after super.afterPropertiesSet().
 */
package co.melnoria.components.system.thread;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.ScheduledFuture;

import org.slf4j.Logger;
import org.springframework.beans.factory.DisposableBean;
import org.springframework.beans.factory.InitializingBean;
import org.springframework.scheduling.concurrent.ThreadPoolTaskScheduler;
import org.springframework.scheduling.support.CronTrigger;

/**
 * Base of services that run tasks on cron expressions with their own scheduler. Subclasses set
 * {@link #poolPrefix} before calling super.afterPropertiesSet() and then call
 * {@link #configureTask(TaskRunnable, String)}.
 */
public abstract class AbstractSchedulerService implements InitializingBean, DisposableBean {

	protected String poolPrefix = "scheduler-";
	protected ThreadPoolTaskScheduler scheduler = new ThreadPoolTaskScheduler();
	private final List<ScheduledFuture<?>> scheduled = new ArrayList<>();

	protected abstract Logger getLogger();

	@Override
	public void afterPropertiesSet() throws Exception {
		// There is one thread, so tasks due at the same moment run one after another and a long
		// task delays the others.
		scheduler.setPoolSize(1);
		scheduler.setThreadNamePrefix(poolPrefix);
		scheduler.setWaitForTasksToCompleteOnShutdown(false);
		// Errors escaping a task are logged through the subclass's logger.
		scheduler.setErrorHandler(t -> getLogger().error("Scheduled task ended with unexpected error", t));
		scheduler.initialize();
	}

	protected ScheduledFuture<?> configureTask(TaskRunnable task, String cronExpression) {
		// CronTrigger rejects an invalid expression with an exception, and in that case nothing is
		// added to the list.
		ScheduledFuture<?> future = scheduler.schedule(task, new CronTrigger(cronExpression));
		scheduled.add(future);
		getLogger().info("Task {} scheduled, cron={}", task.getName(), cronExpression);
		return future;
	}

	@Override
	public void destroy() throws Exception {
		// cancel(true) interrupts a task that is still running at shutdown.
		scheduled.forEach(f -> f.cancel(true));
		scheduler.shutdown();
	}
}
