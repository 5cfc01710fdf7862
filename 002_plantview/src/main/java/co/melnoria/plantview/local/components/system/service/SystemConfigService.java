/*
 * Keeps the latest system parameter map fetched from the server API and refreshes it both on a
 * cron schedule and on demand. initialize schedules this object as the task on a one-thread
 * scheduler, then fetches once at startup. The scheduled run and outside callers both go through
 * updateParameters, which a lock serializes. A failed fetch leaves the previous map in place.
 */
package co.melnoria.plantview.local.components.system.service;

import co.melnoria.components.env.EnvironmentConfiguration;
import co.melnoria.components.errors.ThrowableUtils;
import co.melnoria.components.rest.ResponeStatus;
import co.melnoria.components.rest.ResponseWrapper;
import co.melnoria.plantview.api.client.system.SystemConfigApi;

import java.net.ConnectException;
import java.util.Map;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.locks.ReentrantLock;

import javax.annotation.PostConstruct;
import javax.annotation.PreDestroy;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.scheduling.concurrent.ThreadPoolTaskScheduler;
import org.springframework.scheduling.support.CronTrigger;
import org.springframework.stereotype.Service;

@Service
public class SystemConfigService implements Runnable {

	protected static final Logger logger = LoggerFactory.getLogger(SystemConfigService.class);

	@Autowired
	private SystemConfigApi systemApi;

	@Autowired
	private EnvironmentConfiguration environmentConfiguration;

	private String cronExpression;

	protected ThreadPoolTaskScheduler scheduler;

	protected ScheduledFuture<?> thread;

	/**
	 * Null until the first successful fetch; replaced as a whole on each success.
	 */
	private Map<String, String> systemParameters;

	private ReentrantLock lock = new ReentrantLock();

	public Map<String, String> getSystemParameters() {
		return systemParameters;
	}

	public SystemConfig getSystemConfig() {
		return new SystemConfig(systemParameters);
	}

	/**
	 * One pool thread means scheduled runs never overlap each other; rejected executions and
	 * uncaught task errors are only logged.
	 */
	public SystemConfigService() {
		scheduler = new ThreadPoolTaskScheduler();
		scheduler.setPoolSize(1);
		scheduler.setThreadNamePrefix("sysconfig-");
		scheduler.setAwaitTerminationSeconds(20);
		scheduler.setWaitForTasksToCompleteOnShutdown(false);
		scheduler.setRejectedExecutionHandler(
				(r, e) -> logger.error("Execution of System configuration service was rejected"));
		scheduler.setErrorHandler(t -> logger.error(
				"Execution of System configuration service ended with unexpected error", t));
	}

	@PostConstruct
	public void initialize() throws Exception {
		// The default cron fires at second 0 of minutes 0, 15, 30 and 45 of every hour.
		cronExpression = environmentConfiguration
				.getString("viinplan.system_config.cron", "0 0/15 * * * ?");
		scheduler.initialize();
		thread = scheduler.schedule(this, new CronTrigger(cronExpression));
		logger.info("Scheduler configuration done, cron=".concat(cronExpression));
		// Runs on the startup thread, so a first fetch happens at startup instead of waiting for
		// the first cron tick.
		updateParameters();
	}

	@PreDestroy
	public void destroy() throws Exception {
		if (thread != null) {
			// Interrupts a running fetch and stops the executor without waiting for queued work.
			thread.cancel(true);
			scheduler.getScheduledExecutor().shutdownNow();
		}
	}

	public void updateParameters() throws InterruptedException {
		// Waits at most one second; if another fetch holds the lock, this call is skipped with a
		// warning rather than queued.
		boolean isLockAcquired = lock.tryLock(1, TimeUnit.SECONDS);
		if (isLockAcquired) {
			try {
				ResponseWrapper<Map<String, String>> checkResponse = systemApi.getBasicConfig();
				if (ResponeStatus.isOK(checkResponse)) {
					systemParameters = checkResponse.getResponse();
					logger.info("System parameters updated");
				} else {
					logger.error("Getting system parameters");
					logger.error("status=" + checkResponse.getStatus() + ", code="
							+ checkResponse.getCode() + ", message=" + checkResponse.getMessage());
				}
			} catch (Throwable t) {
				// Connection failures are expected while offline and are not logged
				Throwable connectException = ThrowableUtils.findInstanceOfCause(t,
						ConnectException.class);
				// The failure is logged only when ThrowableUtils finds no ConnectException for it;
				// in both cases the old parameters stay.
				if (connectException == null) {
					logger.error("Getting system parameters: {}", ThrowableUtils.prettyPrint(t));
				}
			} finally {
				lock.unlock();
			}
		} else {
			logger.warn("Execution due to execution lock timeout exceeded");
		}
	}

	@Override
	public void run() {
		try {
			updateParameters();		
		} catch(InterruptedException e) {
			// Restores the interrupt flag so the scheduler thread still sees it, for example
			// during shutdownNow.
			Thread.currentThread().interrupt();
			logger.warn("Thread interrupted while acquiring the execution lock");
		}
	}

}
