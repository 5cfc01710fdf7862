/*
 * Starts recap conversion runs and exposes their engine contexts. runConverter resolves the merged
 * project from the local project cache and builds a task named "RECAPCONV" that starts now, then
 * persists it. It passes the task, the conversion parameters, the project's local data and its
 * local path to the engine, which returns a Future. The task and its Future are registered in the
 * local task cache and recorded as the project's last recap converter task. The task id is
 * returned for later lookups.
 */
package co.melnoria.plantview.local.components.service;

import co.melnoria.plantview.local.components.ProjectMerged;
import co.melnoria.plantview.local.components.recapconverter.engine.RecapConverterContext;
import co.melnoria.plantview.local.components.recapconverter.engine.RecapConverterResponse;
import co.melnoria.plantview.local.components.recapconverter.engine.service.RecapConverterEngineService;
import co.melnoria.plantview.local.components.session.LocalProjectCache;
import co.melnoria.plantview.local.components.session.LocalTaskCache;
import co.melnoria.tasks.domain.Task;
import co.melnoria.tasks.service.TaskService;

import java.nio.file.Path;
import java.util.concurrent.Future;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

@Service
public class RecapConverterService {

    @Autowired
    private TaskService taskService;
    @Autowired
    private LocalTaskCache localTaskCache;
    @Autowired
    private LocalProjectCache localProjectCache;
    @Autowired
    private RecapConverterEngineService engineService;


    public RecapConverterContext getContext(String partitionKey, String taskId) {
        return engineService.getContext(partitionKey, taskId);
    }

    public String runConverter(String partitionKey, String projectId, RecapConverterContext.ConversionParams conversionParams) {
        ProjectMerged merged = localProjectCache.getProject(partitionKey, projectId);
        Path projectPath = merged.localPath();

        Task task = Task.builder()
                .partitionKey(partitionKey)
                .name("RECAPCONV")
                .project(projectId, merged.getName())
                .startNow()
                .build();

        // The task is stored before the engine receives it, so it exists before any work is
        // attached to its id.
        taskService.insertTask(task);
        Future<RecapConverterResponse> recapConverterFuture = engineService.run(task, conversionParams,
                merged.local(),
                projectPath,
                partitionKey);

        // Keeps the Future with the task so the running conversion stays reachable from the task
        // cache after this method returns.
        localTaskCache.putTask(task, recapConverterFuture);
        merged.lastRecapConverterTask(task);
        return task.getId();
    }
    
}
