/*
 * Lists finished analyzer runs for a project and starts new ones. listAvailableAnalysis fetches
 * task records named "ANALYZER", keeps the terminated ones and, when asked, only those whose ids
 * the task element service reports as having updates; it then sorts them newest end date first.
 * runAnalyzer takes the cached merged project, builds and stores a started task, snapshots the
 * project metadata, hands everything to the analyzer engine and registers the returned Future in
 * the task cache. getContext forwards to the engine by task id.
 */
package co.melnoria.plantview.local.components.service;

import co.melnoria.plantview.local.components.ProjectMerged;
import co.melnoria.plantview.local.components.analyzer.engine.AnalysisOptions;
import co.melnoria.plantview.local.components.analyzer.engine.AnalyzerContext;
import co.melnoria.plantview.local.components.analyzer.engine.AnalyzerResponse;
import co.melnoria.plantview.local.components.analyzer.engine.service.AnalyzerEngineService;
import co.melnoria.plantview.local.components.analyzer.service.AnalyzerProjectService;
import co.melnoria.plantview.local.components.analyzer.service.AnalyzerTaskElementService;
import co.melnoria.plantview.local.components.analyzer.service.MetadataSnapshot;
import co.melnoria.plantview.local.components.session.LocalProjectCache;
import co.melnoria.plantview.local.components.session.LocalTaskCache;
import co.melnoria.tasks.domain.Task;
import co.melnoria.tasks.service.TaskService;

import java.nio.file.Path;
import java.util.Comparator;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.concurrent.Future;
import java.util.stream.Collectors;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;
import org.springframework.transaction.annotation.Transactional;

@Service
public class ProjectAnalyzerService {

    @Autowired
    private TaskService taskService;

    @Autowired
    private LocalTaskCache localTaskCache;

    @Autowired
    private LocalProjectCache localProjectCache;

    @Autowired
    private AnalyzerEngineService analyzerEngineService;

    @Autowired
    private AnalyzerProjectService engineProjectService;

    @Autowired
    private AnalyzerTaskElementService taskElementService;

    /**
     * Comparator to order Tasks by endDate desc
     */
    final Comparator<Task> endDateDesc = (a, b) -> -1 * a.getEndDate().compareTo(b.getEndDate());

    /**
     * Analysis fetcher for cache initialization
     *
     * @param projectId to filter analysis
     * @param onlyUpdates task eligible
     * @return ordered list of analysis for a project
     */
    @Transactional
    public List<Task> listAvailableAnalysis(String partitionKey, String projectId, boolean onlyUpdates) {

        // retrieve tasks with updates
        Set<String> analysisWithUpdates = new HashSet<>();
        // The set stays empty when onlyUpdates is false, and the filter below short-circuits on
        // !onlyUpdates, so in that case the set is never consulted.
        if (onlyUpdates) {
            analysisWithUpdates.addAll(taskElementService.listTaskId(partitionKey, projectId, onlyUpdates));
        }

        // retrieve task with Analyzer Name order by End Date DESC
        List<Task> analysisTasks = taskService.listTasks(
                        Task.builder().partitionKey(partitionKey).projectId(projectId).name("ANALYZER").build()).stream()
                .filter(Task::isTerminated)
                .filter(t -> !onlyUpdates || analysisWithUpdates.contains(t.getId()))
                .sorted(endDateDesc)
                .collect(Collectors.toList());

        // endDateDesc negates compareTo, so tasks ending at 10:00 and 12:00 come out with 12:00
        // first.
        return analysisTasks;
    }

    public AnalyzerContext getContext(String partitionKey, String taskId) {
        return analyzerEngineService.getContext(partitionKey, taskId);
    }


    /**
     * Run full analyzer task from parameters
     */
    public String runAnalyzer(String partitionKey, String projectId, AnalysisOptions analysisOptions) {

        ProjectMerged merged = localProjectCache.getProject(partitionKey, projectId);
        // retrieve root path
        Path projectPath = merged.localPath();

        // build Task and task engine thread
        Task task = Task.builder().partitionKey(partitionKey).name("ANALYZER")
                .project(projectId, merged.getName()).startNow().build();

        // The snapshot is taken before the engine starts, and the engine receives it as an
        // argument.
        MetadataSnapshot projectSnapshot = engineProjectService.buildEngineProjectSnapshot(partitionKey, projectId);

        // The task record is stored before the engine is started. Its id is also what this method
        // returns.
        taskService.insertTask(task);
        // send this to an external executor
        Future<AnalyzerResponse> analyzerFuture = analyzerEngineService.run(task, merged.local(), projectPath, partitionKey, projectSnapshot, analysisOptions);

        // The raw cast drops the AnalyzerResponse type argument of the future. The same putTask is
        // elsewhere given a Future<TaskResult> with no cast.
        localTaskCache.putTask(task, (Future) analyzerFuture);
        // Records this run on the cached project object as its latest analysis task.
        merged.lastAnalysisTask(task);

        // Callers use the returned id as the handle for the run, for example with getContext.
        return task.getId();
    }
}
