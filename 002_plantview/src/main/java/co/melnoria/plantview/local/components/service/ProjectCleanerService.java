package co.melnoria.plantview.local.components.service;

import co.melnoria.plantview.local.components.ProjectMerged;
import co.melnoria.plantview.local.components.analyzer.engine.AnalyzerContext;
import co.melnoria.plantview.local.components.analyzer.engine.AnalyzerContextFactory;
import co.melnoria.plantview.local.components.cleaner.async.services.AsyncCleanerService;
import co.melnoria.plantview.local.components.cleaner.domain.CleanerTaskElement;
import co.melnoria.plantview.local.components.cleaner.services.CleanerTaskElementService;
import co.melnoria.plantview.local.components.io.mimetype.MimeTypeService;
import co.melnoria.plantview.local.components.session.Comparators;
import co.melnoria.plantview.local.components.session.LocalProjectCache;
import co.melnoria.plantview.local.components.session.LocalTaskCache;
import co.melnoria.projects.domain.BaseBucketElement;
import co.melnoria.projects.domain.BucketElement;
import co.melnoria.projects.domain.MimeGroup;
import co.melnoria.tasks.TaskResult;
import co.melnoria.tasks.domain.Task;
import co.melnoria.tasks.domain.util.TaskElement;
import co.melnoria.tasks.domain.util.TaskElementId;
import co.melnoria.tasks.service.TaskService;

import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Future;
import java.util.stream.Collectors;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;
import org.springframework.transaction.annotation.Transactional;

/**
 * Manage cleaner tasks
 * <p>
 */
@Service
public class ProjectCleanerService {

    /**
     * Logger
     */
    protected static final Logger logger = LoggerFactory.getLogger(ProjectCleanerService.class);

    @Autowired
    private AnalyzerContextFactory analyzerContextFactory;

    @Autowired
    private AsyncCleanerService cleanerService;

    /**
     * Self reference: calls through this field go through the Spring proxy instead of this, so
     * behaviour the proxy adds is applied.
     */
    @Autowired
    private ProjectCleanerService projectCleanerService;
    @Autowired
    private CleanerTaskElementService cleanerTaskElementService;

    @Autowired
    private ProjectElementService elementService;

    @Autowired
    private TaskService taskService;

    @Autowired
    private LocalTaskCache localTaskCache;
    @Autowired
    private LocalProjectCache localProjectCache;

    @Autowired
    private MimeTypeService mimeTypeService;


    /**
     * create a new analysis context and cache it
     */
    public TaskResult cacheProjectAnalysis(String partitionKey, String projectId) {
        ProjectMerged merged = localProjectCache.getProject(partitionKey, projectId);
        TaskResult taskResult = TaskResult.ok();
        // build analyzer context
        AnalyzerContext context = analyzerContextFactory.fastWithSnapshot(merged.local(), merged.localPath(), partitionKey);
        // The context is built before the try, so a failure while building it propagates to the
        // caller instead of becoming a ko result.
        try {
            logger.info("Cache fast analysis started" + ", projectId=" + projectId);

            context.importProjectPath();

        } catch (Throwable t) {
            taskResult = TaskResult.ko(t);
            // Returning from the catch still runs the finally block, which logs the error and
            // skips caching.
            return taskResult;

        } finally {
            logger.info("Cache fast analysis ended " + ((taskResult.getCode() == 0) ? "" : "with errors") //
                    + ", projectId=" + projectId //
                    + ", error=" + taskResult.getMessage());


            // Code 0 means success; only then is the new context cached, and a failed run does not
            // replace the cached analysis.
            if (taskResult.getCode() == 0)
                localProjectCache.putProjectAnalysis(partitionKey, projectId, context);
            //IMPLICIT: else be discarded
        }

        return taskResult;
    }

    //////////////////////////////////////////////////////////////////
    //////////////////////////////////////////////////////////////////
    ///// PART 1: retrieve BucketElements to analyze (new & updated) /
    //////////////////////////////////////////////////////////////////
    public List<BucketElement> analyzerBucketElementToAnalyze(String partitionKey, String projectId) {

        AnalyzerContext analysis = localProjectCache.getProjectAnalysis(partitionKey, projectId);
        return analyzerBucketElementToAnalyze(analysis, partitionKey, projectId);
    }

    public List<BucketElement> analyzerBucketElementToAnalyze(AnalyzerContext analysis, String partitionKey, String projectId) {
        // retrieve bucketElement to add
        List<BucketElement> elementsToAdd = analysis.getBucketElementsToAdd();

        // retrieve bucketElement to update that were excluded
        List<BucketElement> elementsExcluded = analysis.getBucketElementsToUpdateExcluded();

        // addAll appends to the list the context returned, with no copy made here; new elements
        // come first, then excluded updates.
        elementsToAdd.addAll(elementsExcluded);
        return elementsToAdd;
    }

    ///////////////////////////////////////////////////
    ///// PART 2: elect elements that could be clean //
    ///////////////////////////////////////////////////

    /**
     * Retrieve element to clean <br/>
     * Run cleaner task and return task identifier<br/>
     *
     * @param beids elements to clean
     */
    @Transactional
    public String runCleanerTask(ProjectMerged projectMerged, List<BaseBucketElement.BucketElementId> beids) {
        // retrieve root path
        Path projectPath = projectMerged.localPath();

        // build Task and task engine thread
        Task task = Task.builder().partitionKey(projectMerged.getPartitionKey()).name("PRJCLEANER")
                .project(projectMerged.getId(), projectMerged.getName()).startNow().build();

        // The task id exists from build time, so elements can be keyed to it before the task row
        // is inserted.
        List<CleanerTaskElement> elementsToClean = elementsToClean(projectMerged, task.getId(), beids);

        taskService.insertTask(task);
        // Task and its elements are inserted in the same transaction, before the cleaner is
        // started.
        cleanerTaskElementService.insertTaskElements(elementsToClean);

        // send this(params: local, env) to an external executor
        Future<TaskResult> retrieveFuture = cleanerService.clean(task, projectPath, projectMerged.local(), true, elementsToClean);

        localTaskCache.putTask(task, retrieveFuture);
        projectMerged.lastCleanerTask(task);

        // Returns right away; cleaning runs behind the Future kept in the task cache.
        return task.getId();
    }

    /**
     * Keep separate semantics:<br/>
     * Useful for online cleaner where elements are already retrieved with considered sending to async<br/>
     */
    public static final class CleanerTaskSpool {
        /**
         * Holds the task together with its Future so an online caller can wait on the result.
         */
        private Task task;
        private Future<TaskResult> thread;

        public Task getTask() {
            return task;
        }

        public Future<TaskResult> getThread() {
            return thread;
        }

        public CleanerTaskSpool(Task task, Future<TaskResult> thread) {
            this.task = task;
            this.thread = thread;
        }

    }

    /**
     * Additional method for online cleaner
     */
    @Transactional
    public CleanerTaskSpool runCleanerTaskOnline(String partitionKey, ProjectMerged merged, List<BucketElement> elements) {

        Task task = Task.builder().partitionKey(partitionKey).name("PRJCLEANER").project(merged.getId(), merged.getName()).startNow().build();
        List<CleanerTaskElement> elementsToClean = elementsToCleanFromList(partitionKey, task.getId(), merged.getId(), elements);

        taskService.insertTask(task);
        cleanerTaskElementService.insertTaskElements(elementsToClean);

        // send this(params: local, env) to an external executor
        Future<TaskResult> retrieveFuture = cleanerService.clean(task, merged.localPath(), merged.local(), true, elementsToClean);

        localTaskCache.putTask(task, retrieveFuture);
        merged.lastCleanerTask(task);

        return new CleanerTaskSpool(task, retrieveFuture);

    }

    /**
     * Elements from input list with priority composition
     */
    public List<CleanerTaskElement> elementsToCleanFromList(String partitionKey, String taskId, String projectId, List<BucketElement> elements) {
        Map<String, MimeGroup> mimeTypeGroupMap = mimeTypeService.getTypeGroupMap();

        // The id filter is built from the same elements, so every element passes it and is
        // collected with notInTree false.
        CleanerElementCollector collector = new CleanerElementCollector(taskId, projectId, elements.stream().map(BaseBucketElement::getId).collect(Collectors.toList()), mimeTypeGroupMap);
        elements.forEach(be -> collector.collect(be, false));

        // build element list with right priority order
        return collector.getElements();
    }


    /**
     * Elements with priority composition <br/>
     * [1] elements not in tree [2] elements not analyzed (need update|add)<br/>
     *
     * @param beids is a filter to clean only some elements in a project
     */
    private List<CleanerTaskElement> elementsToClean(ProjectMerged projectMerged, String taskId, List<BaseBucketElement.BucketElementId> beids) {
        // Not-in-tree elements are collected first, then elements to analyze; an element in both
        // lists gets two entries with the same id.
        Map<String, MimeGroup> mimeTypeGroupMap = mimeTypeService.getTypeGroupMap();
        CleanerElementCollector collector = new CleanerElementCollector(taskId, projectMerged.getId(), beids, mimeTypeGroupMap);

        List<BucketElement> elementsNotInTree = elementService.listBucketElementNotUsed(projectMerged);
        elementsNotInTree.stream().forEach(be -> collector.collect(be, true));

        // Called through the proxied self reference, reading the analysis cached for this project.
        List<BucketElement> elementsToAnalyze = projectCleanerService.analyzerBucketElementToAnalyze(projectMerged.getPartitionKey(), projectMerged.getId());
        elementsToAnalyze.forEach(be -> collector.collect(be, false));


        // build element list with right priority order
        return collector.getElements();
    }

    //////////////////////////////////////////////////////////////////
    ///// COLLECTOR of element to clean with priority order ////////
    //////////////////////////////////////////////////////////////////

    /**
     * <ol><b>Element collector for cleaner, built in a priority order</b>
     * <li>filter elements with static list of elements</li>
     * <li>COLLECT elements based on priority</li>
     * </ol>
     */
    public static class CleanerElementCollector {

        /**
         * KEEP ORDER ON PRIORITY FOR ELEMENT ADDED
         */
        private List<CleanerTaskElement> elements = new ArrayList<>();
        /**
         * Map for mime type details
         */
        Map<String, MimeGroup> mimeTypeGroupMap;


        /**
         * ids of elements selected for cleaning
         */
        private List<BaseBucketElement.BucketElementId> beids;

        /**
         * task identifier for cleaner task
         */
        private String taskId;


        /**
         * project identifier with cleaner task
         */
        private String projectId;

        /**
         * Sorts the internal list in place and returns it. Collections.sort is stable, so within
         * one priority the insertion order is kept.
         */
        public List<CleanerTaskElement> getElements() {
            // ORDER BY PRIORITY & kept order of insertion
            Collections.sort(elements, Comparators.cleanerTaskElementGroupPriorityComparator());
            return elements;
        }

        public CleanerElementCollector(
                String taskId
                , String projectId
                , Map<String, MimeGroup> mimeTypeGroupMap
        ) {
            // With no id filter, only collect(be) may be used; collect(be, notInTree) would read
            // the null id list.
            this(taskId, projectId, null, mimeTypeGroupMap);
        }

        public CleanerElementCollector(String taskId, String projectId
                , List<BaseBucketElement.BucketElementId> beids, Map<String, MimeGroup> mimeTypeGroupMap) {
            this.taskId = taskId;
            this.projectId = projectId;
            this.beids = beids;
            this.mimeTypeGroupMap = mimeTypeGroupMap;
        }

        /**
         * collector for ordered add to clean
         */
        public void collect(BucketElement be) {
            // Skips the id filter and always marks the element as in the tree.
            CleanerTaskElement cte = buildCleanerElement(be, JstreeElementNodeFactory.decodeMimeGroup(be, mimeTypeGroupMap.get(be.getMimeType())), false);
            elements.add(cte);
        }

        /**
         * collector for ordered add to clean
         *
         * @param notInTree element to clean not in the tree
         */
        public void collect(BucketElement be, boolean notInTree) {

            // keep only elements selected by id
            if (notExistsInStream(be.getId()))
                return;

            // The map lookup gives null for a mime type it lacks, and decodeMimeGroup receives
            // that value.
            CleanerTaskElement cte = buildCleanerElement(be, JstreeElementNodeFactory.decodeMimeGroup(be, mimeTypeGroupMap.get(be.getMimeType())), notInTree);
            elements.add(cte);
        }

        private CleanerTaskElement buildCleanerElement(BucketElement be, MimeGroup mg, boolean notInTree) {
            CleanerTaskElement cte = new CleanerTaskElement();
            // The id combines task, project, bucket hash and element hash, so one element
            // collected twice in a task gets the same id.
            cte.setId(TaskElementId.with(taskId, projectId, be.getId().getBucketHash(), be.getId().getHash()));
            cte.setBucketElementName(be.getName());
            cte.setBucketFolder(be.getId().getBucketHash());
            cte.setMimeType(be.getMimeType());
            cte.setThumbnail(be.getThumbnail());
            cte.setTiles(be.getTiles());

            cte.setGroupKey(mg.getKey());
            cte.setGroupPriority(mg.getPriority());
            cte.setNotInTree(notInTree);
            // Every element starts in INIT; the cleaner moves it on from there.
            cte.setState(TaskElement.State.INIT);


            cte.setBucketElement(be);
            return cte;
        }

        /**
         * check if the id is missing from the selected ids
         */
        private boolean notExistsInStream(BaseBucketElement.BucketElementId bei) {
            // Linear scan of the selected ids for each collected element.
            return this.beids.stream().noneMatch(id -> id.equals(bei));
        }

    }

}
