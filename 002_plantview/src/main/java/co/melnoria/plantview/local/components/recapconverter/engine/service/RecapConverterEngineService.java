/*
 * Starts recap conversions. run builds the context through RecapConverterContextFactory and hands
 * it to the inherited submit, together with the partition key, the task id and a job that calls
 * engine.execute. Threading, the returned future and tracking of running contexts come from
 * TaskEngineService.
 */
package co.melnoria.plantview.local.components.recapconverter.engine.service;

import co.melnoria.plantview.local.components.recapconverter.engine.RecapConverterContext;
import co.melnoria.plantview.local.components.recapconverter.engine.RecapConverterContextFactory;
import co.melnoria.plantview.local.components.recapconverter.engine.RecapConverterEngine;
import co.melnoria.plantview.local.components.recapconverter.engine.RecapConverterResponse;
import co.melnoria.projects.domain.ProjectOwned;
import co.melnoria.tasks.domain.Task;
import co.melnoria.tasks.service.TaskEngineService;

import java.nio.file.Path;
import java.util.concurrent.Future;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

/**
 * Starts RECAPCONV tasks on their own thread and keeps the context of each while it runs.
 */
@Service
public class RecapConverterEngineService extends TaskEngineService<RecapConverterContext, RecapConverterResponse> {

	@Autowired
	private RecapConverterContextFactory contextFactory;
	@Autowired
	private RecapConverterEngine engine;

	public RecapConverterEngineService() {
		super("recapconverter");
	}

	/**
	 * Starts the task and returns at once; cancelling the future interrupts the converter run.
	 */
	public Future<RecapConverterResponse> run(Task task, RecapConverterContext.ConversionParams params, ProjectOwned project, Path projectPath, String partitionKey) {
		RecapConverterContext context = contextFactory.create(task, params, project, projectPath, partitionKey);
		// The job captures the same context object that submit registers, so the running engine
		// and the stored context are one instance.
		return submit(partitionKey, task.getId(), context, () -> engine.execute(context));
	}
}
