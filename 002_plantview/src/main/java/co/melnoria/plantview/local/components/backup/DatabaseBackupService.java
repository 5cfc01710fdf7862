/*
 * Makes periodic database backups into a folder on disk and keeps only the newest files.
 * afterPropertiesSet reads the settings, checks or creates the folder and, when backups are
 * enabled, schedules run on a one-thread scheduler with a fixed delay between runs. Each run is
 * skipped while an analyzer task is active. Otherwise it writes a timestamped tar.gz file through
 * DatabaseService and then prunes old files. The active flag is shared by startup, run and
 * destroy. An external data source, an unusable folder or retention below one leaves it false, and
 * then nothing is scheduled.
 */
package co.melnoria.plantview.local.components.backup;

import co.melnoria.components.env.EnvironmentConfiguration;
import co.melnoria.components.errors.ThrowableUtils;
import co.melnoria.components.time.TimeUtils;
import co.melnoria.plantview.config.MyBatisConfguration;
import co.melnoria.plantview.local.components.service.DatabaseService;
import co.melnoria.tasks.domain.Task;
import co.melnoria.tasks.service.TaskService;

import java.io.IOException;
import java.nio.file.DirectoryStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.RejectedExecutionHandler;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.stream.Collectors;

import org.apache.commons.lang3.time.FastDateFormat;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.DisposableBean;
import org.springframework.beans.factory.InitializingBean;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.scheduling.concurrent.ThreadPoolTaskScheduler;
import org.springframework.stereotype.Service;
import org.springframework.util.ErrorHandler;

@Service
public class DatabaseBackupService implements InitializingBean, DisposableBean, Runnable {

    private static Logger logger = LoggerFactory.getLogger(DatabaseBackupService.class);

    /**
     * Milliseconds from the end of one run to the start of the next; the default of 600000 is ten
     * minutes.
     */
    protected long      backupDelay;
    /**
     * Number of backup files kept; a value below 1 disables backups at startup.
     */
    protected int       backupRetention;
    /**
     * Used both to name new backups and to find existing ones, so files with another prefix are
     * never pruned.
     */
    protected String    backupPrefix;
    /**
     * Only the exact value "NOTBLOCK" selects the hot backup; any other value uses the regular
     * backup.
     */
    protected String    backupType;
    protected Path      backupPath;

    @Autowired
    protected DatabaseService database;
    @Autowired
    protected TaskService taskService;
    @Autowired
    protected MyBatisConfguration myBatisConfiguration;
    @Autowired
    protected EnvironmentConfiguration environmentConfiguration;

    /**
     * Starts true and can only be cleared during startup checks.
     */
    protected boolean active = true;
    protected ThreadPoolTaskScheduler scheduler;
    protected ScheduledFuture<?> scheduled;
    /**
     * Zero-padded, fixed-width fields from year down to second, so names sort by string in time
     * order; retention relies on this.
     */
    protected FastDateFormat sdf = FastDateFormat.getInstance("yyyy_MM_dd-HH_mm_ss");

    /**
     * A single pool thread means two backups never run at once. Rejected or failing runs are only
     * logged.
     */
    public DatabaseBackupService() {
        scheduler = new ThreadPoolTaskScheduler();
        scheduler.setPoolSize(1);
        scheduler.setThreadNamePrefix("backup-");
        scheduler.setAwaitTerminationSeconds(20);
        // Shutdown does not wait for a backup in progress.
        scheduler.setWaitForTasksToCompleteOnShutdown(false);
        scheduler.setRejectedExecutionHandler(new RejectedExecutionHandler() {
            @Override
            public void rejectedExecution(Runnable r, ThreadPoolExecutor executor) {
                logger.error("Execution of backup was rejected");
            }
        });
        scheduler.setErrorHandler(new ErrorHandler() {
            @Override
            public void handleError(Throwable t) {
                logger.error("Execution of backup ended with unexpected error", t);
            }
        });
    }

    /**
     * Deletes the oldest files beyond the retention count. With 152 files and retention 150, the
     * first two of the ascending list go. Errors are logged and swallowed so that pruning never
     * affects the backup's own outcome.
     */
    protected void handleRetention() {
        try {
            final List<Path> backups = databaseBackups();
            if (backups.size() > backupRetention) {
                final int todelete = backups.size() - backupRetention;
                for (int i = 0; i < todelete; i++) {
                    final Path toDelete = backups.get(i);
                    Files.deleteIfExists(toDelete);
                    logger.debug("Retetion threshold reached, '" + toDelete.toAbsolutePath() + "' deleted");
                }
            }
        } catch (Throwable t) {
            logger.error("Error in backup retention module " + t.getClass().getName() + ":" + t.getMessage());
        }
    }

    /**
     * Lists files in the backup folder that start with the prefix and end with "tar.gz". Sorting
     * ascending puts the oldest first, because names differ only in their timestamp.
     */
    protected List<Path> databaseBackups() throws IOException {
        List<Path> backups = new ArrayList<>();
        try (DirectoryStream<Path> thumbs = Files.newDirectoryStream(backupPath,
            entry -> entry.getFileName().toString().startsWith(backupPrefix) &&
                     entry.getFileName().toString().endsWith("tar.gz"))) {
            for (Path path : thumbs) {
               backups.add(path);
            }
        }
        return backups.stream().sorted().collect(Collectors.toList());
    }

    /**
     * The guard matters because the scheduler is only initialized when active, and
     * getScheduledExecutor throws on an uninitialized scheduler. cancel(true) interrupts a backup
     * in progress.
     */
    public void destroy() {
        if (active) {
            if (scheduled != null) {
                scheduled.cancel(true);
            }
            scheduler.getScheduledExecutor().shutdownNow();
        }
    }

    /**
     * Runs after injection because it needs the environment and MyBatis configuration.
     */
    public void afterPropertiesSet() throws Exception {
        // delay in milliseconds
        backupDelay     = environmentConfiguration.getLong("datasource.backup.delay", 600_000L);
        backupRetention = environmentConfiguration.getInteger("datasource.backup.retention", 150);
        backupPrefix    = environmentConfiguration.getString("datasource.backup.prefix", "db-");
        backupType      = environmentConfiguration.getString("datasource.backup.type", "BLOCK");
        // Defaults to a folder under the user's home and is made absolute so logged and generated
        // paths are unambiguous.
        backupPath      = environmentConfiguration.getPath("datasource.backup.path", Paths.get(System.getProperty("user.home").concat("/").concat(".viinplan-backup"))).toAbsolutePath();

        // With an external data source backups are off and run logs nothing.
        if (myBatisConfiguration.isDataSourceExternal()) {
            active = false;
        } else {
            // handle backup folder
            if (Files.exists(backupPath)) {
                if (!Files.isDirectory(backupPath)) {
                    logger.warn(backupPath + ": is not a folder");
                    active = false;
                }
            } else {
                try {
                    Files.createDirectories(backupPath);
                } catch (IOException x) {
                    logger.warn("Error creating backup folder '" + backupPath + "', " + ThrowableUtils.prettyPrintShort(x));
                    active = false;
                }
            }
            // Checked after the folder handling, so folder and retention warnings can both appear.
            if (backupRetention < 1) {
                logger.warn("Database backup was disabled by the user");
                active = false;
            }
            // schedule backup service
            if (active) {
                logger.info("Backup folder: " + backupPath);
                logger.info("    retention: " + backupRetention);
                logger.info("       prefix: " + backupPrefix);
                logger.info("        delay: " + backupDelay);
                logger.info("         type: " + backupType);
                // The scheduler must be initialized before anything is scheduled. Without a start
                // time the first backup runs at once, then after each delay.
                scheduler.initialize();
                scheduled = scheduler.scheduleWithFixedDelay(this, backupDelay);
            }
        }
    }

    /**
     * The name is the prefix plus the current time in the fixed format plus ".tar.gz", resolved
     * inside the backup folder.
     */
    protected String backupFilePath() {
        return backupPath.resolve(backupPrefix.concat(sdf.format(TimeUtils.now()).concat(".tar.gz"))).toAbsolutePath().toString();
    }

    @Override
    public void run() {
        // Scheduling only happens when active, so this guards direct calls. The warning is left
        // out for an external data source, where being disabled is expected.
        if (!active) {
            if (!myBatisConfiguration.isDataSourceExternal()) {
                logger.warn("Database backup is disabled, see messages at startup");
            }
            return;
        }
        // check for running analysis
        List<Task> activeAnalysis = taskService.listActiveTask(null, "ANALYZER");
        // Any active ANALYZER task skips this run; the next attempt comes after the usual delay.
        if (!activeAnalysis.isEmpty()) {
            logger.warn("Analysis is running, database backup skipped");
            return;
        }

        long start = System.currentTimeMillis();
        final String backupFilePath = backupFilePath();

        boolean failed = false;
        try {
            if (backupType.equals("NOTBLOCK")) {
                database.hotbackup(backupFilePath);

            } else {
                database.backup(backupFilePath);
            }
        } catch (Throwable t) {
            logger.error("Error while backuping database " + t.getClass().getName() + ":" + t.getMessage());
            failed = true;

        } finally {
            // Elapsed time is in milliseconds, and the path is logged only on success.
            logger.info("Database backup " + (failed ? "failed" : "done") + ", elapsed time=" + (System.currentTimeMillis() - start) + (failed ? "" : ", path=" + backupFilePath));
            // Retention runs in finally, so pruning also happens after a failed backup.
            handleRetention();
        }
    }
}
