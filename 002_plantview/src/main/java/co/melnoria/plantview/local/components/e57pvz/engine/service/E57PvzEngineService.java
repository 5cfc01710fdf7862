/*
 * Entry point for starting an E57PVZ task. It builds the run's context and hands a call to the
 * engine's execute, with that context, to the shared task engine service, which returns a future
 * for the response.
 */
package co.melnoria.plantview.local.components.e57pvz.engine.service;

import co.melnoria.plantview.local.components.e57pvz.engine.E57PvzContext;
import co.melnoria.plantview.local.components.e57pvz.engine.E57PvzContextFactory;
import co.melnoria.plantview.local.components.e57pvz.engine.E57PvzEngine;
import co.melnoria.plantview.local.components.e57pvz.engine.E57PvzResponse;
import co.melnoria.projects.domain.ProjectOwned;
import co.melnoria.tasks.domain.Task;
import co.melnoria.tasks.service.TaskEngineService;

import java.nio.file.Path;
import java.util.concurrent.Future;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

/**
 * Starts E57PVZ tasks on their own thread and keeps the context of each while it runs.
 */
@Service
public class E57PvzEngineService extends TaskEngineService<E57PvzContext, E57PvzResponse> {

	@Autowired
	private E57PvzContextFactory contextFactory;
	@Autowired
	private E57PvzEngine engine;

	public E57PvzEngineService() {
		// Uses the same "e57pvz" key that the engine passes to its own base class.
		super("e57pvz");
	}

	/**
	 * Starts the task and returns at once; cancelling the future interrupts the compressor run.
	 */
	public Future<E57PvzResponse> run(Task task, E57PvzContext.CompressionParams params, ProjectOwned project, Path projectPath, String partitionKey) {
		E57PvzContext context = contextFactory.create(task, params, project, projectPath, partitionKey);
		// The context is created once and captured by the lambda. The instance given to submit is
		// therefore the one the engine works on.
		return submit(partitionKey, task.getId(), context, () -> engine.execute(context));
	}
}
