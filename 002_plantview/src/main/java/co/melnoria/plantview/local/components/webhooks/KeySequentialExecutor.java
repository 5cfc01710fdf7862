/*
 * Spreads tasks over single-thread executors by key hash, so tasks with the same key run one at a
 * time in submission order.
 */
package co.melnoria.plantview.local.components.webhooks;

import javax.annotation.PreDestroy;

import org.springframework.scheduling.concurrent.ThreadPoolTaskExecutor;

// In case there are more than a key, the order of processing them is out of order
public class KeySequentialExecutor {

	private final ThreadPoolTaskExecutor[] executors;

	public KeySequentialExecutor(int numExecutors) {
		this("key-exec-", numExecutors);
	}

	public KeySequentialExecutor(String threadName, int numExecutors) {
		executors = new ThreadPoolTaskExecutor[numExecutors];
		for (int i = 0; i < numExecutors; i++) {
			ThreadPoolTaskExecutor exec = new ThreadPoolTaskExecutor();
			exec.setCorePoolSize(1);
			exec.setMaxPoolSize(1);
			// With an unbounded queue, submissions are not rejected while the one thread is busy.
			exec.setQueueCapacity(Integer.MAX_VALUE);
			exec.setThreadNamePrefix(threadName + i + "-");
			exec.setDaemon(true);
			exec.initialize();
			executors[i] = exec;
		}
	}

	public void submit(String key, Runnable task) {
		// % keeps the sign of a negative hash code and abs maps it into range, e.g. hash -7 with 4
		// executors gives -3, then index 3.
		int idx = Math.abs(key.hashCode() % executors.length);
		executors[idx].submit(task);
	}

	@PreDestroy
	public void shutdown() {
		for (ThreadPoolTaskExecutor exec : executors) {
			exec.shutdown();
		}
	}

}
