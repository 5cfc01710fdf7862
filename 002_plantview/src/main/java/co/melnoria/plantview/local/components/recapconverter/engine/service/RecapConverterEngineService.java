package co.melnoria.plantview.local.components.recapconverter.engine.service;

import co.melnoria.plantview.local.components.recapconverter.engine.RecapConverterContext;
import co.melnoria.plantview.local.components.recapconverter.engine.RecapConverterContextFactory;
import co.melnoria.plantview.local.components.recapconverter.engine.RecapConverterEngine;
import co.melnoria.plantview.local.components.recapconverter.engine.RecapConverterResponse;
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
 * Starts RECAPCONV tasks on their own thread and keeps the context of each while it runs.
 */
@Service
public class RecapConverterEngineService implements DisposableBean {

	@Autowired
	private RecapConverterContextFactory contextFactory;
	@Autowired
	private RecapConverterEngine engine;

	private final Map<String, RecapConverterContext> contexts = new ConcurrentHashMap<>();
	private final AtomicInteger threadIndex = new AtomicInteger();
	private final ExecutorService executor = Executors.newCachedThreadPool(r -> {
		Thread t = new Thread(r, "recapconverter-" + threadIndex.incrementAndGet());
		t.setDaemon(true);
		return t;
	});

	/**
	 * Context of a task while it runs, else null.
	 */
	public RecapConverterContext getContext(String partitionKey, String taskId) {
		return contexts.get(partitionKey + "/" + taskId);
	}

	/**
	 * Starts the task and returns at once; cancelling the future interrupts the converter run.
	 */
	public Future<RecapConverterResponse> run(Task task, RecapConverterContext.ConversionParams params, ProjectOwned project, Path projectPath, String partitionKey) {
		RecapConverterContext context = contextFactory.create(task, params, project, projectPath, partitionKey);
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
