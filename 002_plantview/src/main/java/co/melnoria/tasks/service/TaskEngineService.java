package co.melnoria.tasks.service;

import java.util.Map;
import java.util.concurrent.Callable;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.atomic.AtomicInteger;

import org.springframework.beans.factory.DisposableBean;

/**
 * Runs tasks on their own daemon threads and keeps the context of each while it runs.
 */
public abstract class TaskEngineService<C, R> implements DisposableBean {

	private final Map<String, C> contexts = new ConcurrentHashMap<>();
	private final AtomicInteger threadIndex = new AtomicInteger();
	private final ExecutorService executor;

	protected TaskEngineService(String threadName) {
		executor = Executors.newCachedThreadPool(r -> {
			Thread t = new Thread(r, threadName + "-" + threadIndex.incrementAndGet());
			t.setDaemon(true);
			return t;
		});
	}

	/**
	 * Context of a task while it runs, else null.
	 */
	public C getContext(String partitionKey, String taskId) {
		return contexts.get(partitionKey + "/" + taskId);
	}

	/**
	 * Starts the work and returns at once; the context is kept until the work ends.
	 */
	protected Future<R> submit(String partitionKey, String taskId, C context, Callable<R> work) {
		String key = partitionKey + "/" + taskId;
		contexts.put(key, context);
		return executor.submit(() -> {
			try {
				return work.call();
			} finally {
				contexts.remove(key);
			}
		});
	}

	@Override
	public void destroy() {
		executor.shutdownNow();
	}
}
