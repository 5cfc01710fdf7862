/*
 * Runs submitted work on a cached pool of daemon threads. Each task has a context in a shared map,
 * keyed by partition key and task id joined with a slash, from the submit call until its work
 * finishes. Subclasses call submit, which stores the context before queueing the work, so
 * getContext sees it at once. submit returns a future that completes with the work's result or its
 * failure. Cancelling that future interrupts the thread running the work, and destroy shuts the
 * pool down.
 */
package co.melnoria.tasks.service;

import java.util.Map;
import java.util.concurrent.Callable;
import java.util.concurrent.CompletableFuture;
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

	/**
	 * The map is written by submit on the caller's thread and cleared by pool threads, so it must
	 * take concurrent access.
	 */
	private final Map<String, C> contexts = new ConcurrentHashMap<>();
	private final AtomicInteger threadIndex = new AtomicInteger();
	private final ExecutorService executor;

	protected TaskEngineService(String threadName) {
		// A cached pool reuses idle threads and creates new ones on demand. threadIndex numbers
		// each new thread from 1, so names run name-1, name-2, and so on. Daemon threads do not
		// keep the JVM from exiting.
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
	 * Starts the work and returns at once; the context is kept until the work ends. Cancelling the
	 * future interrupts the work; a work cancelled before its thread starts still runs, interrupted
	 * from its start, so the engine ends its task.
	 */
	protected Future<R> submit(String partitionKey, String taskId, C context, Callable<R> work) {
		String key = partitionKey + "/" + taskId;
		// Only one context per key is kept: submitting again under a key that is still running
		// replaces its context, and the first run to finish removes the entry.
		contexts.put(key, context);
		Run<R> run = new Run<>(work, () -> contexts.remove(key));
		executor.execute(run);
		return run;
	}

	/**
	 * Run is both the Runnable handed to the pool and the Future returned to the caller, so a
	 * cancel on the returned future reaches the thread that executes it.
	 */
	private static final class Run<R> extends CompletableFuture<R> implements Runnable {
		private final Callable<R> work;
		private final Runnable after;
		/**
		 * runner and cancelRequested are read and written only under this Run's monitor. Because
		 * of that, a cancel racing with the thread start is never lost.
		 */
		private Thread runner;
		private boolean cancelRequested;

		Run(Callable<R> work, Runnable after) {
			this.work = work;
			this.after = after;
		}

		@Override
		public void run() {
			synchronized (this) {
				runner = Thread.currentThread();
				// If cancel came before a pool thread picked up this run, runner was still null at
				// that moment, so the interrupt is delivered here and the work starts with its
				// interrupt flag set.
				if (cancelRequested) {
					runner.interrupt();
				}
			}
			try {
				// Once the future has been cancelled, complete and completeExceptionally no longer
				// change it, so the first outcome recorded wins.
				complete(work.call());
			} catch (Throwable t) {
				completeExceptionally(t);
			} finally {
				synchronized (this) {
					// runner is cleared under the lock first, so a later cancel cannot interrupt
					// the pool thread after this run is over.
					runner = null;
				}
				// Clears an interrupt that arrived during or just after the work, so the reused
				// pool thread does not carry it into its next task.
				Thread.interrupted();
				// after removes the context in every outcome: success, failure or cancellation.
				after.run();
			}
		}

		@Override
		public boolean cancel(boolean mayInterruptIfRunning) {
			synchronized (this) {
				cancelRequested = true;
				if (mayInterruptIfRunning && runner != null) {
					runner.interrupt();
				}
			}
			// super.cancel completes the future with a CancellationException right away, while the
			// work keeps running until it reacts to the interrupt.
			return super.cancel(mayInterruptIfRunning);
		}
	}

	@Override
	public void destroy() {
		// shutdownNow interrupts the threads of running work. Each Run still goes through its
		// finally block when its work returns.
		executor.shutdownNow();
	}
}
