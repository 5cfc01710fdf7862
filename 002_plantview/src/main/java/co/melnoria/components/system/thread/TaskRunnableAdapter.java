/*
 * build is the entry point and names the work. Each adapter instance has its own running flag, so
 * overlap is blocked per instance, not per name: two adapters with the same name can still run at
 * once.
 */
package co.melnoria.components.system.thread;

import java.util.concurrent.atomic.AtomicBoolean;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Wraps a runnable as a task that logs its failures instead of losing them, and skips a run while
 * the previous one is still working.
 */
public class TaskRunnableAdapter implements TaskRunnable {

	private static final Logger logger = LoggerFactory.getLogger(TaskRunnableAdapter.class);

	private final Runnable work;
	private final String name;
	/**
	 * The flag is set while work runs, and compareAndSet lets only one caller in at a time.
	 */
	private final AtomicBoolean running = new AtomicBoolean();

	protected TaskRunnableAdapter(Runnable work, String name) {
		this.work = work;
		this.name = name;
	}

	public static TaskRunnable build(Runnable work, String name) {
		return new TaskRunnableAdapter(work, name);
	}

	@Override
	public String getName() {
		return name;
	}

	@Override
	public void run() {
		if (!running.compareAndSet(false, true)) {
			logger.warn("Task {} still running, run skipped", name);
			return;
		}
		try {
			work.run();
		} catch (Throwable t) {
			logger.error("Task {} ended with error", name, t);
		} finally {
			// The flag is reset in finally, so a failed run does not block later runs.
			running.set(false);
		}
	}
}
