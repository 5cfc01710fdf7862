package co.melnoria.plantview.local.components.e57pvz.engine.service;

import co.melnoria.plantview.local.components.e57pvz.engine.E57PvzContext;
import co.melnoria.plantview.local.components.e57pvz.engine.E57PvzContextFactory;
import co.melnoria.plantview.local.components.e57pvz.engine.E57PvzEngine;
import co.melnoria.plantview.local.components.e57pvz.engine.E57PvzResponse;
import co.melnoria.projects.domain.ProjectOwned;
import co.melnoria.tasks.domain.Task;

import java.nio.file.Path;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.atomic.AtomicInteger;

import org.springframework.beans.factory.DisposableBean;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

/**
 * Starts E57PVZ tasks on their own thread and keeps the context of each while it runs.
 */
@Service
public class E57PvzEngineService implements DisposableBean {

	@Autowired
	private E57PvzContextFactory contextFactory;
	@Autowired
	private E57PvzEngine engine;

	private final Map<String, E57PvzContext> contexts = new ConcurrentHashMap<>();
	private final AtomicInteger threadIndex = new AtomicInteger();
	private final ExecutorService executor = Executors.newCachedThreadPool(r -> {
		Thread t = new Thread(r, "e57pvz-" + threadIndex.incrementAndGet());
		t.setDaemon(true);
		return t;
	});

	/**
	 * Context of a task while it runs, else null.
	 */
	public E57PvzContext getContext(String partitionKey, String taskId) {
		return contexts.get(partitionKey + "/" + taskId);
	}

	/**
	 * Starts the task and returns at once; cancelling the future interrupts the compressor run.
	 */
	public Future<E57PvzResponse> run(Task task, E57PvzContext.CompressionParams params, ProjectOwned project, Path projectPath, String partitionKey) {
		E57PvzContext context = contextFactory.create(task, params, project, projectPath, partitionKey);
		String key = partitionKey + "/" + task.getId();
		contexts.put(key, context);
		return executor.submit(() -> {
			try {
				return engine.execute(context);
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
