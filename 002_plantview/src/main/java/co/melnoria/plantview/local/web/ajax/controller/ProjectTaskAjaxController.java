/*
 * Serves task status for a project view over two endpoints. The GET endpoint fetches the merged
 * project from the cache and wraps it in a ProjectTaskSnapshot that keeps only the project id and
 * name plus the project path. It then fills the snapshot's name-keyed task map from TaskService,
 * limited to ProjectService.MONITORED_TASK_NAMES. The snapshot's public getters, such as
 * getRunningTask and isAnalyzerRunning, are worked out from that map on every call, so they only
 * reflect tasks added before the response is written. The POST endpoint returns tasks looked up by
 * their ids.
 */
package co.melnoria.plantview.local.web.ajax.controller;

import co.melnoria.components.annotations.web.WebController;
import co.melnoria.plantview.local.components.ProjectMerged;
import co.melnoria.plantview.local.components.domain.ProjectPath;
import co.melnoria.plantview.local.components.service.ProjectService;
import co.melnoria.plantview.local.web.handler.PartitionKeyHandlerMethodArgumentResolver;
import co.melnoria.projects.domain.Project;
import co.melnoria.tasks.domain.Task;
import co.melnoria.tasks.service.TaskService;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.http.ResponseEntity;
import org.springframework.web.bind.annotation.GetMapping;
import org.springframework.web.bind.annotation.PathVariable;
import org.springframework.web.bind.annotation.PostMapping;
import org.springframework.web.bind.annotation.RequestBody;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.ResponseBody;

@WebController
@RequestMapping("ajax/controller/projects/tasks")
public class ProjectTaskAjaxController {

    protected static final Logger logger = LoggerFactory.getLogger(ProjectTaskAjaxController.class);

    @Autowired
    private TaskService taskService;

    @Autowired
    private ProjectService projectService;


    /**
     * Response body for one project: a trimmed project, its path and the last task for each
     * monitored name. Tasks are keyed by name, so adding a name that is already present replaces
     * the earlier task.
     */
    public static class ProjectTaskSnapshot {
        private Project project;
        private ProjectPath projectPath;
        private Map<String, Task> tasks = new HashMap<>();

        public Project getProject() {
            return project;
        }

        public ProjectPath getProjectPath() {
            return projectPath;
        }

        public Map<String, Task> getTasks() {
            return tasks;
        }

        public void addTask(String name, Task task) {
            tasks.put(name, task);
        }

        public void addAllTask(Map<String, Task> tasks) {
            this.tasks.putAll(tasks);
        }

        public ProjectTaskSnapshot(ProjectMerged merged) {
            this(merged.project(), merged.projectPath());
        }

        public ProjectTaskSnapshot(Project project, ProjectPath projectPath) {
            // reduce copies only id and name into a new Project, so the response carries those two
            // fields and not the whole cached project; a null project fails here.
            this.project = reduce(project);
            this.projectPath = projectPath;
        }

        private static Project reduce(Project origin) {
            Project project = new Project();
            project.setId(origin.getId());
            project.setName(origin.getName());
            return project;
        }

        public Task getRunningTask() {
            // Returns the first running task in the map's iteration order, or null when none is
            // running. With a HashMap that order is unspecified, so when two tasks run at once,
            // which one comes back can vary.
            return tasks.values().stream().filter(this::isTaskRunning).findFirst().orElse(null);
        }

        public boolean isAnalyzerRunning() {
            return isTaskRunning(getAnalyzer());
        }

        public boolean isCleanerRunning() {
            return isTaskRunning(getCleaner());
        }

        public boolean isRecapConverterRunning() {
            return isTaskRunning(getRecapConverter());
        }

        public boolean isE57PvzCompressorRunning() {
            return isTaskRunning(getE57PvzCompressor());
        }

        public boolean isDownloadRunning() {
            return isTaskRunning(getDownload());
        }

        public boolean isUploadRunning() {
            return isTaskRunning(getUpload());
        }

        /**
         * A name missing from the map gives a null task here, which counts as not running instead
         * of throwing.
         */
        protected boolean isTaskRunning(Task task) {
            if ( task == null ) {
                return false;
            }
            return Optional.of(task).map(Task::isRunning).orElse(false);
        }

        /**
         * Each protected getter below reads one fixed key, such as ANALYZER or STORE. If a key
         * differs from the names TaskService puts in the map, the matching is...Running check
         * quietly reports false.
         */
        protected Task getTask(String taskName) {
            return tasks.get(taskName);
        }

        protected Task getAnalyzer() {
            return getTask("ANALYZER");
        }


        protected Task getCleaner() {
            return getTask("PRJCLEANER");
        }

        protected Task getRecapConverter() {
            return getTask("RECAPCONV");
        }

        protected Task getE57PvzCompressor(){
            return getTask("E57PVZ");
        }

        protected Task getDownload(){
            return getTask("RETRIEVE");
        }

        protected Task getUpload(){
            return getTask("STORE");
        }
    }

    @ResponseBody
    @GetMapping("{projectId}/snapshot")
    public ResponseEntity<ProjectTaskSnapshot> snapshot(@PartitionKeyHandlerMethodArgumentResolver.PartitionKey String partitionKey,
                                                        @PathVariable String projectId) {
        // When the cache lookup returns null, the endpoint answers 204 No Content with no body
        // instead of a snapshot.
        ProjectMerged merged = projectService.projectMergedFromCacheSafe(partitionKey, projectId);
        if ( merged != null ) {
            ProjectTaskSnapshot taskSapshot = new ProjectTaskSnapshot(merged);
            // Only names in MONITORED_TASK_NAMES are requested, and putAll overwrites any entry
            // with the same name.
            taskSapshot.addAllTask(taskService.mapLastProjectTaskByName(partitionKey, projectId,
                    ProjectService.MONITORED_TASK_NAMES));
            return ResponseEntity.ok(taskSapshot);
        }
        return ResponseEntity.noContent().build();
    }

    @ResponseBody
    @PostMapping
    public ResponseEntity<List<Task>> snapshot(@RequestBody List<String> taskIds) {
        // Same Java name as the GET handler but a separate endpoint: a POST to the base path with
        // a JSON array of task ids returns the matching tasks, and no partition key is used.
        return ResponseEntity.ok(taskService.listTaskByIds(taskIds));
    }
}
