/*
 * Starts E57/PVZ compression for a project and exposes the engine's context for a task.
 */
package co.melnoria.plantview.local.components.service;

import co.melnoria.plantview.local.components.ProjectMerged;
import co.melnoria.plantview.local.components.e57pvz.engine.E57PvzContext;
import co.melnoria.plantview.local.components.e57pvz.engine.E57PvzResponse;
import co.melnoria.plantview.local.components.e57pvz.engine.service.E57PvzEngineService;
import co.melnoria.plantview.local.components.session.LocalProjectCache;
import co.melnoria.plantview.local.components.session.LocalTaskCache;
import co.melnoria.tasks.domain.Task;
import co.melnoria.tasks.service.TaskService;

import java.nio.file.Path;
import java.util.concurrent.Future;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

@Service
public class E57PvzCompressorService {

	@Autowired
	private TaskService taskService;
	@Autowired
	private LocalTaskCache localTaskCache;
	@Autowired
	private LocalProjectCache localProjectCache;
	@Autowired
	private E57PvzEngineService engineService;


	/**
	 * Returns whatever context the engine holds for this task id in the partition.
	 */
	public E57PvzContext getContext(String partitionKey, String taskId) {
		return engineService.getContext(partitionKey, taskId);
	}

	/**
	 * Looks up the merged project in the cache, stores a new task named E57PVZ that starts now,
	 * and runs the engine on the project's local path. The returned future is kept with the task
	 * in the task cache, the project records the task as its last compressor task, and the task id
	 * goes back to the caller.
	 */
	public String runCompressor(String partitionKey, String projectId,
			E57PvzContext.CompressionParams compressionParams){
		ProjectMerged merged = localProjectCache.getProject(partitionKey, projectId);
		Path projectPath = merged.localPath();
		Task task = Task.builder().partitionKey(partitionKey)
				.name("E57PVZ")
				.project(projectId, merged.getName())
				.startNow()
				.build();
		taskService.insertTask(task);
		Future<E57PvzResponse> e57PvzCompressorFuture = engineService.run(task,
				compressionParams,
				merged.local(),
				projectPath, partitionKey);
		localTaskCache.putTask(task, e57PvzCompressorFuture);
		merged.lastE57PvzCompressorTask(task);
		return task.getId();
	}


}
