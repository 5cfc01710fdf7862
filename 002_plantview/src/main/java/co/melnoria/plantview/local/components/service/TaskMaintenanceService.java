/*
 * Cleans up stored tasks once at startup, and again on a cron schedule when
 * BotConfigurationContextFactory allows scheduling. Each cleanup cancels tasks still marked
 * running. It then takes each non-ANALYZER task returned as last executed and deletes tasks with
 * its partition and name that ended earlier. Last, it keeps only the newest N ANALYZER tasks per
 * partition and project. Spring calls afterPropertiesSet after injection, which reads both
 * settings before the first run, and calls destroy on shutdown.
 */
package co.melnoria.plantview.local.components.service;

import co.melnoria.components.env.EnvironmentConfiguration;
import co.melnoria.components.time.TimeUtils;
import co.melnoria.plantview.local.components.online.BotConfigurationContextFactory;
import co.melnoria.tasks.domain.Task;
import co.melnoria.tasks.service.TaskService;

import java.util.List;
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
public class TaskMaintenanceService implements InitializingBean, DisposableBean, Runnable {

  protected final static Logger logger = LoggerFactory.getLogger(TaskMaintenanceService.class);

  /**
   * Number of ANALYZER tasks kept per partition and project; defaults to 10.
   */
  public static final String ANALYZER_RETENTION = "viinplan.task.analyzer.retention";
  /**
   * Cron expression for the scheduled cleanup; the default fires daily at 02:37:00.
   */
  public static final String CHRON_SCHEDULE = "viinplan.task.maintenance.cron";

  @Autowired
  private TaskService taskService;

  @Autowired
  private BotConfigurationContextFactory configurationContextFactory;

  protected ThreadPoolTaskScheduler scheduler;

  protected ScheduledFuture<?> task;
  private int analyzerRetention;

  @Autowired
  protected EnvironmentConfiguration environmentConfiguration;

  /**
   * Uses a single thread that does not wait for a running cleanup on shutdown; rejected runs and
   * errors are only logged.
   */
  public TaskMaintenanceService() {
    scheduler = new ThreadPoolTaskScheduler();
    scheduler.setPoolSize(1);
    scheduler.setThreadNamePrefix("tm-");
    scheduler.setAwaitTerminationSeconds(20);
    scheduler.setWaitForTasksToCompleteOnShutdown(false);
    scheduler.setRejectedExecutionHandler((r, e) -> logger.error("Execution of TaskMaintenance service was rejected"));
    scheduler.setErrorHandler(t -> logger.error("Execution of TaskMaintenance service ended with unexpected error", t));
  }

  @Override
  public void afterPropertiesSet() throws Exception {
    this.analyzerRetention = environmentConfiguration.getInteger(ANALYZER_RETENTION, 10);
    String chronSchedule = environmentConfiguration.getString(CHRON_SCHEDULE, "0 37 2 * * *");

    // The startup cleanup runs on the calling thread whether or not scheduling is allowed.
    runTaskCleanup();

    if (configurationContextFactory.canBeScheduled()) {
      // The scheduler is initialized only here, so it stays inactive when scheduling is not
      // allowed.
      scheduler.initialize();
      task = scheduler.schedule(this, new CronTrigger(chronSchedule));
      logger.info("Scheduler configuration done, cron={}", chronSchedule);
    }
  }

  @Override
  public void run() {
    runTaskCleanup();
  }

  @Override
  public void destroy() throws Exception {
    if (task != null) task.cancel(true);
    // Checks the same condition as afterPropertiesSet, because the scheduled executor exists only
    // after initialize.
    if (configurationContextFactory.canBeScheduled()) {
      scheduler.getScheduledExecutor().shutdownNow();
    }
  }

  private void runTaskCleanup() {
    cancelRunning();
    cleanGenericTasks();
    applyAnalyzerTasksRetention();
  }

  public void cancelRunning() {
    int cancelled = taskService.cancelRunning(TimeUtils.now());
    logger.info("Running task cancelled #{}", cancelled);
  }

  @Transactional
  public void cleanGenericTasks() {
    List<Task> lastTasks = taskService.listLastExecutedGroupByTaskByNameAndEndDate();
    logger.debug("Generic task found #{}", lastTasks.size());
    int deleted = 0;
    for (Task lastTask : lastTasks) {
      // ANALYZER tasks are left out here because applyAnalyzerTasksRetention trims them by count.
      if (!lastTask.getName().equals("ANALYZER")) {
        deleted += taskService.deleteTaskByNameAndLessThanEndDate(lastTask.getPartitionKey(), lastTask.getName(), lastTask.getEndDate());
      }
    }

    logger.info("Generic task deleted #{}", deleted);
  }

  @Transactional
  public void applyAnalyzerTasksRetention() {
    List<Task> analyzeTasks = taskService.listTasks(Task.builderByName("ANALYZER").build());
    // Sorts by partition, then project, then end date newest first, so each partition-project run
    // begins with its most recent task.
    analyzeTasks.sort((a, b) -> {
      if (!a.getPartitionKey().equals(b.getPartitionKey())) return a.getPartitionKey().compareTo(b.getPartitionKey());
      if (!a.getProjectId().equals(b.getProjectId())) return a.getProjectId().compareTo(b.getProjectId());
      return -1 * a.getEndDate().compareTo(b.getEndDate());
    });

    logger.debug("Analyze task found #{}", analyzeTasks.size());
    int retention = 0;
    int deleted = 0;
    String key = "";

    // With retention 10 and one project holding 12 tasks, the counter reaches 11 and 12 on the two
    // oldest, which are deleted. A new key resets the counter to 1 for that key's newest task.
    for (Task task : analyzeTasks) {
      String currentKey = task.getPartitionKey().concat(task.getProjectId());
      if (currentKey.equals(key)) {
        retention++;
        if (retention > analyzerRetention) {
          taskService.deleteTask(task.getId());
          deleted++;
        }

      } else {
        key = currentKey;
        retention = 1;
      }
    }

    logger.info("Analyze task deleted #{}", deleted);
  }
}
