/*
 * Deletes unused project shares, accounts and companies once at startup and then on a cron
 * schedule. afterPropertiesSet runs the cleanup immediately. Only when configurationContextFactory
 * allows scheduling does it initialize the scheduler and register this object, whose run() repeats
 * the cleanup. destroy cancels the task and shuts the executor down under the same scheduling
 * check.
 */
package co.melnoria.plantview.local.components.service;

import co.melnoria.components.env.EnvironmentConfiguration;
import co.melnoria.plantview.local.components.online.BotConfigurationContextFactory;

import java.util.concurrent.ScheduledFuture;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.DisposableBean;
import org.springframework.beans.factory.InitializingBean;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.scheduling.concurrent.ThreadPoolTaskScheduler;
import org.springframework.scheduling.support.CronTrigger;
import org.springframework.stereotype.Service;
import org.springframework.transaction.annotation.Transactional;

@Service
public class LocalProjectMaintenanceService implements InitializingBean, DisposableBean, Runnable {


  protected static final Logger logger = LoggerFactory.getLogger(LocalProjectMaintenanceService.class);

  /**
   * Configuration key for the cron expression; afterPropertiesSet falls back to a default when it
   * is absent.
   */
  protected static final String CHRON_SCHEDULE = "viinplan.local_project.maintenance.cron";

	@Autowired
	private LocalProjectService localProjectService;
	
	@Autowired
	private EnvironmentConfiguration environmentConfiguration;
	
	protected ThreadPoolTaskScheduler scheduler;
	
	protected ScheduledFuture<?> task;

  @Autowired
  private BotConfigurationContextFactory configurationContextFactory;
  

  /**
   * A single worker thread; rejections and errors are only logged, and shutdown does not wait for
   * a running cleanup.
   */
  public LocalProjectMaintenanceService() {
  	scheduler = new ThreadPoolTaskScheduler();
		scheduler.setPoolSize(1);
		scheduler.setThreadNamePrefix("lpm-");
		scheduler.setAwaitTerminationSeconds(20);
		scheduler.setWaitForTasksToCompleteOnShutdown(false);
		scheduler.setRejectedExecutionHandler((r, e) -> logger.error("Execution of LocalProjectMaintenance service was rejected"));
		scheduler.setErrorHandler((t) -> logger.error("Execution of LocalProjectMaintenance service ended with unexpected error", t));
  }

  @Override
  public void afterPropertiesSet() throws Exception {
  	//First clean and then schedule
  	cleanNotUsed();
  	// The default Spring cron "0 37 1 * * *" fires daily at 01:37:00; the startup cleanup above
  	// runs even when scheduling is not allowed.
  	String chronSchedule = environmentConfiguration.getString(CHRON_SCHEDULE, "0 37 1 * * *");
    if (configurationContextFactory.canBeScheduled()) {
      scheduler.initialize();
      task = scheduler.schedule(this, new CronTrigger(chronSchedule));
      logger.info("Scheduler configuration done, cron=".concat(chronSchedule));
    }
  }

	@Override
  public void run() {
  	cleanNotUsed();
  }

	@Override
  public void destroy() throws Exception {
		if (task != null) {
			task.cancel(true);
		}
    // The executor exists only after initialize(), hence the same guard as at startup.
    if (configurationContextFactory.canBeScheduled()) {
      scheduler.getScheduledExecutor().shutdownNow();
    }
  }

  /**
   * Each deletion has its own try block so one failure does not skip the others; counts are logged
   * only when positive, and companies only at debug level.
   */
  @Transactional
  public void cleanNotUsed() {
  	logger.debug("Local auxiliary table cleaning starts");
  	int deleted = 0;
  	try {
  		deleted = localProjectService.deleteProjectSharedNotUsed();
  		if (deleted > 0) {
  			logger.info("Project shares deleted {}", deleted);
  		}
  	} catch (Exception e) {
  		logger.error("Error deleting unused projects shared ", e);
  	}
  	
  	try {
			deleted = localProjectService.deleteProjectAccountNotUsed();
			if (deleted > 0) {
				logger.info("Project accounts deleted {}", deleted);
			}
		} catch (Exception e) {
			logger.error("Error deleting unused project accounts ", e);
		}
  	
  	try {
	  	deleted = localProjectService.deleteProjectCompanyNotUsed();
			if (deleted > 0) {
				logger.debug("Project companies deleted {}", deleted);
			}
		} catch (Exception e) {
			logger.error("Error deleting unused project companies ", e);
		}
    logger.info("Local auxiliary table cleaning done");
  }

}
