/*
 * Runs the cleaner engine on a cached pool of daemon threads and returns a Future of the result.
 * Each run publishes an audit event at start and at end. It lets the engine delete each element
 * through the project service and save its state through the task element service. It then marks
 * unfinished elements as cancelled, settles the final task state and ends the task through the
 * task service. When Spring disposes the bean, the pool is stopped with shutdownNow.
 */
package co.melnoria.plantview.local.components.cleaner.async.services;

import co.melnoria.components.auditing.domain.Audit;
import co.melnoria.components.auditing.domain.AuditCleaner;
import co.melnoria.plantview.local.components.cleaner.domain.CleanerTaskElement;
import co.melnoria.plantview.local.components.cleaner.engine.CleanerEngine;
import co.melnoria.plantview.local.components.cleaner.events.AuditCleanerEvent;
import co.melnoria.plantview.local.components.cleaner.services.CleanerProjectService;
import co.melnoria.plantview.local.components.cleaner.services.CleanerTaskElementService;
import co.melnoria.projects.domain.ProjectOwned;
import co.melnoria.tasks.TaskResult;
import co.melnoria.tasks.domain.Task;
import co.melnoria.tasks.domain.util.TaskElement;
import co.melnoria.tasks.service.TaskService;

import java.nio.file.Path;
import java.util.Date;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.atomic.AtomicInteger;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.DisposableBean;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.context.ApplicationEventPublisher;
import org.springframework.stereotype.Service;

/**
 * Runs a cleaner task (elements already stored) on its own thread.
 */
@Service
public class AsyncCleanerService implements DisposableBean {

	private static final Logger logger = LoggerFactory.getLogger(AsyncCleanerService.class);

	@Autowired
	private CleanerEngine cleanerEngine;
	@Autowired
	private CleanerProjectService cleanerProjectService;
	@Autowired
	private CleanerTaskElementService taskElementService;
	@Autowired
	private TaskService taskService;
	@Autowired
	private ApplicationEventPublisher publisher;

	private final AtomicInteger threadIndex = new AtomicInteger();
	/**
	 * Threads are named cleaner-1, cleaner-2 and so on. The pool grows with concurrent
	 * submissions, and its daemon threads do not keep the JVM alive at exit.
	 */
	private final ExecutorService executor = Executors.newCachedThreadPool(r -> {
		Thread t = new Thread(r, "cleaner-" + threadIndex.incrementAndGet());
		t.setDaemon(true);
		return t;
	});

	/**
	 * @param deleteEmptyFolders remove the bucket folders the deletions leave empty
	 */
	public Future<TaskResult> clean(Task task, Path projectPath, ProjectOwned project, boolean deleteEmptyFolders,
			List<CleanerTaskElement> elements) {
		// Returns at once. A failure inside the engine call becomes a failed TaskResult rather
		// than an exception from the Future.
		return executor.submit(() -> work(task, projectPath, project, deleteEmptyFolders, elements));
	}

	private TaskResult work(Task task, Path projectPath, ProjectOwned project, boolean deleteEmptyFolders, List<CleanerTaskElement> elements) {
		// The start audit takes its time from the task's init date and its state from the task
		// state at that moment. The element count covers every element passed in.
		AuditCleaner audit = new AuditCleaner();
		audit.setAccountId(task.getPartitionKey());
		audit.setProjectId(task.getProjectId());
		audit.setTaskId(task.getId());
		audit.setElements(elements.size());
		audit.setState(task.getState() == null ? null : task.getState().name());
		audit.setStartTime(task.getInitDate());
		publisher.publishEvent(new AuditCleanerEvent(this, audit, Audit.Phases.start));
		TaskResult result;
		try {
			// The engine gets two callbacks. The first deletes an element within this project,
			// path and folder setting. The second saves each element's updated state.
			result = cleanerEngine.clean(task, elements,
					e -> cleanerProjectService.deleteBucketElement(task.getPartitionKey(), project, e.getBucketElement(), projectPath, deleteEmptyFolders),
					taskElementService::updateTaskElement);
		} catch (Throwable t) {
			logger.error("cleaner task " + task.getId(), t);
			result = TaskResult.ko(t);
		}
		// Elements the engine never reached or left mid-way, for example after a cancel or a
		// failure, are marked cancelled and saved, so no stored element stays in INIT or WORKING.
		for (CleanerTaskElement element : elements) {
			if (element.getState() == TaskElement.State.INIT || element.getState() == TaskElement.State.WORKING) {
				element.setState(TaskElement.State.CANCELLED);
				element.setEndDate(new Date());
				taskElementService.updateTaskElement(element);
			}
		}
		task.setEndDate(new Date());
		// An error takes precedence over a cancel request. A task in CANCELLING whose engine
		// returned without error ends CANCELLED, and every other task ends DONE.
		if (result.hasError()) {
			task.setState(Task.State.ERROR);
			task.setMessage(result.getMessage());
		} else if (task.getState() == Task.State.CANCELLING) {
			task.setState(Task.State.CANCELLED);
		} else {
			task.setState(Task.State.DONE);
		}
		taskService.endTask(task);
		// The counts are taken after the cancel pass. With 10 elements, 6 DONE, 1 ERROR and 3 left
		// WORKING, the audit records 6 deleted and 1 error, and the 3 cancelled elements appear in
		// neither count.
		audit.setDeleted((int) elements.stream().filter(e -> e.getState() == TaskElement.State.DONE).count());
		audit.setErrors((int) elements.stream().filter(e -> e.getState() == TaskElement.State.ERROR).count());
		audit.setState(task.getState().name());
		audit.setEndTime(task.getEndDate());
		// The message was set above only on error; otherwise it is whatever message the task
		// already held.
		audit.setError(task.getMessage());
		publisher.publishEvent(new AuditCleanerEvent(this, audit, Audit.Phases.end));
		return result;
	}

	@Override
	public void destroy() {
		// Interrupts running cleans and drops any that have not started.
		executor.shutdownNow();
	}
}
