/*
 * Drives a storage task from start to end. run saves the task elements and submits work; work fans
 * each element out to a fixed pool, waits for all of them, then ends the task and publishes start
 * and end audit events. processElement moves one element from WORKING to DONE, SKIPPED, CANCELLED
 * or ERROR, saving it before and after, while subclasses supply only transfer.
 */
package co.melnoria.plantview.local.components.storage.engine.service;

import co.melnoria.components.auditing.domain.AuditStorage;
import co.melnoria.components.auditing.domain.AuditStorageElement;
import co.melnoria.components.engines.Processor;
import co.melnoria.plantview.api.client.storage.StorageApiResponse;
import co.melnoria.plantview.local.components.io.service.IOService;
import co.melnoria.plantview.local.components.service.ProjectElementService;
import co.melnoria.plantview.local.components.storage.StorageApiClient;
import co.melnoria.plantview.local.components.storage.domain.StorageTaskElement;
import co.melnoria.plantview.local.components.storage.engine.StorageContext;
import co.melnoria.plantview.local.components.storage.engine.StorageRequest;
import co.melnoria.plantview.local.components.storage.engine.StorageResponse;
import co.melnoria.plantview.local.components.storage.engine.element.StorageTaskElementContext;
import co.melnoria.plantview.local.components.storage.events.AuditStorageElementEndEvent;
import co.melnoria.plantview.local.components.storage.events.AuditStorageElementStartEvent;
import co.melnoria.plantview.local.components.storage.events.AuditStorageEndEvent;
import co.melnoria.plantview.local.components.storage.events.AuditStorageStartEvent;
import co.melnoria.plantview.local.components.storage.exceptions.StorageElementSkipException;
import co.melnoria.plantview.local.components.storage.service.StorageTaskElementService;
import co.melnoria.plantview.local.components.storage.temp.TempFolderStrategy;
import co.melnoria.projects.domain.Bucket;
import co.melnoria.projects.domain.BucketElement;
import co.melnoria.projects.domain.ProjectOwned;
import co.melnoria.storage.components.ProjectStorageManager;
import co.melnoria.storage.domain.StorageProject;
import co.melnoria.tasks.TaskContext;
import co.melnoria.tasks.TaskEnding;
import co.melnoria.tasks.domain.Task;
import co.melnoria.tasks.domain.util.TaskElement;
import co.melnoria.tasks.service.TaskEngineService;
import co.melnoria.tasks.service.TaskService;

import java.io.IOException;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.TimeUnit;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.context.ApplicationEventPublisher;

/**
 * Runs a storage task: each task element goes through the request's extra steps, then the
 * transfer of the subclass (upload or download), on up to request.numberOfThreads threads. Element
 * and task states are stored as they change; cancelling the task's future stops the run.
 */
public abstract class AbstractEngineService extends TaskEngineService<StorageContext, StorageResponse> {

	protected final Logger logger = LoggerFactory.getLogger(getClass());

	@Autowired
	protected TaskService taskService;
	@Autowired
	protected StorageTaskElementService taskElementService;
	@Autowired
	protected StorageApiClient storageApiClient;
	@Autowired
	protected IOService ioService;
	@Autowired
	protected ProjectElementService elementService;
	@Autowired
	protected TempFolderStrategy tempFolderStrategy;
	@Autowired
	protected ApplicationEventPublisher publisher;

	protected AbstractEngineService() {
		super("storage");
	}

	/**
	 * Moves one element; throws StorageElementSkipException to skip it.
	 */
	protected abstract void transfer(StorageTaskElementContext elementContext) throws IOException;

	/**
	 * Stores the request's task elements and starts the task; returns at once.
	 */
	public Future<StorageResponse> run(Task task, StorageRequest request, ProjectOwned project, Path projectPath, String partitionKey,
			StorageProject storageProject, ProjectStorageManager projectStorageManager) {
		StorageContext context = new StorageContext(task, request, project, projectPath, partitionKey, storageProject, projectStorageManager);
		// Stored before submit so the elements exist when the worker starts updating them; if the
		// insert fails it throws here and the task is never submitted.
		taskElementService.insertTaskElements(request.getTaskElements());
		return submit(partitionKey, task.getId(), context, () -> work(context));
	}

	protected StorageResponse work(StorageContext context) {
		Task task = context.getTask();
		// Tracks progress against the element count and is cleared with reset in the finally
		// block.
		TaskContext taskContext = TaskContext.instance().forTask(task).withService(taskService);
		AuditStorage audit = auditStorage(context);
		publisher.publishEvent(new AuditStorageStartEvent(this, audit));
		StorageResponse response = new StorageResponse();
		List<StorageTaskElement> elements = context.getRequest().getTaskElements();
		// A new pool for each run, sized by the request (at least 1); the finally block always
		// shuts it down.
		ExecutorService workers = Executors.newFixedThreadPool(context.getRequest().getNumberOfThreads());
		boolean interrupted = false;
		try {
			taskContext.withTargetTotal(elements.size());
			List<Future<?>> futures = new ArrayList<>();
			for (StorageTaskElement element : elements) {
				// Every element is queued up front; elements that start after a cancel return at
				// once, because processElement checks isCancelling first.
				futures.add(workers.submit(() -> processElement(context, element)));
			}
			// Waits in submission order, so progress advances only as each future finishes in
			// turn, and a slow early element holds back the count even when later ones are done.
			for (Future<?> future : futures) {
				try {
					future.get();
				} catch (ExecutionException e) {
					// processElement catches its own throwables, so this mostly sees failures from
					// its finally block, such as a failing update.
					logger.error("storage task " + task.getId(), e.getCause());
				}
				// Counted even when the element failed.
				taskContext.targetDone();
			}
		} catch (InterruptedException e) {
			// Set when the waiting thread is interrupted; the finally block then stops the pool,
			// and the task ends as cancelled.
			interrupted = true;
		} catch (Throwable t) {
			// Any other failure ends the wait, and its message is carried in the response.
			logger.error("storage task " + task.getId(), t);
			response.setCause(t);
			response.setMessage(t.getMessage());
		} finally {
			// Interrupts workers that are still transferring, so their isCancelling returns true
			// and a failing transfer is recorded as CANCELLED rather than ERROR; queued elements
			// never run.
			workers.shutdownNow();
			try {
				// The wait is bounded so ending the task cannot hang on a transfer that ignores
				// interrupts; such a transfer may still update its element after the task has
				// ended.
				workers.awaitTermination(30, TimeUnit.SECONDS);
			} catch (InterruptedException e) {
				interrupted = true;
			}
			// Runs after the pool has stopped, so the element states read here are final, except
			// for workers still running past the timeout.
			endTask(context, response, interrupted);
			// Read after endTask so the audit reflects the task as endTask left it.
			audit.setState(task.getState().name());
			audit.setEndTime(task.getEndDate());
			audit.setError(task.getMessage());
			publisher.publishEvent(new AuditStorageEndEvent(this, audit));
			taskContext.reset();
		}
		return response;
	}

	private void endTask(StorageContext context, StorageResponse response, boolean interrupted) {
		Task task = context.getTask();
		List<StorageTaskElement> elements = context.getRequest().getTaskElements();
		// Unfinished elements are handed to TaskEnding, with the update method as the save
		// callback, before counting, so the counts include whatever state they end up in.
		TaskEnding.cancelUnfinished(elements, taskElementService::updateTaskElement);
		// One count per element state; for example, ten elements might give 8 DONE, 1 SKIPPED and
		// 1 ERROR.
		elements.forEach(e -> response.count(e.getState()));
		// Treated as cancelled when the wait was interrupted or a cancel was requested; the
		// response's error count is passed along.
		TaskEnding.endTask(taskService, task, response, interrupted || task.getState() == Task.State.CANCELLING, response.getErrors(), "element(s)");
	}

	protected void processElement(StorageContext context, StorageTaskElement element) {
		// Elements dequeued after a cancel are left untouched, so endTask finds them unfinished.
		if (context.isCancelling()) {
			return;
		}
		StorageTaskElementContext elementContext = new StorageTaskElementContext(context, element);
		element.setState(TaskElement.State.WORKING);
		element.setInitDate(new Date());
		// Saved as WORKING before any work starts, so anyone reading the stored states sees it in
		// progress.
		taskElementService.updateTaskElement(element);
		context.working(element);
		// Built after the state and start date are set, so the start audit carries WORKING and the
		// start time.
		AuditStorageElement audit = auditStorageElement(context, element);
		publisher.publishEvent(new AuditStorageElementStartEvent(this, audit));
		try {
			// A throw from a processor aborts the element under the same rules as a failing
			// transfer, and a StorageElementSkipException from a processor skips it.
			for (Processor<StorageTaskElementContext> processor : context.getRequest().getProcessors()) {
				if (processor.isRunnable(elementContext)) {
					processor.process(elementContext);
				}
			}
			transfer(elementContext);
			element.setState(TaskElement.State.DONE);
			// Clears any earlier message, so a DONE element carries none.
			element.setMessage(null);
		} catch (StorageElementSkipException e) {
			element.setState(TaskElement.State.SKIPPED);
			element.setMessage(e.getMessage());
		} catch (Throwable t) {
			// A failure while cancelling, usually caused by the interrupt, is not logged and
			// leaves the message as it was.
			if (context.isCancelling()) {
				element.setState(TaskElement.State.CANCELLED);
			} else {
				logger.error("storage element " + element.getId(), t);
				element.setState(TaskElement.State.ERROR);
				// Falls back to the exception's class name, for example NullPointerException, so
				// every ERROR element has a message.
				element.setMessage(t.getMessage() == null ? t.getClass().getSimpleName() : t.getMessage());
			}
		} finally {
			// Always saves the final state and closes the audit, whatever the outcome; a throw
			// here escapes to work's ExecutionException handler.
			context.notWorking(element);
			element.setEndDate(new Date());
			taskElementService.updateTaskElement(element);
			audit.setState(element.getState().name());
			audit.setEndTime(element.getEndDate());
			audit.setError(element.getMessage());
			publisher.publishEvent(new AuditStorageElementEndEvent(this, audit));
		}
	}

	/**
	 * The element's local file; the bucket (its folder) is read when the element was listed without it.
	 */
	protected Path elementPath(StorageContext context, BucketElement be) {
		// Sets the bucket on the passed element itself, so a later call for the same element skips
		// the lookup.
		if (be.getBucket() == null) {
			be.setBucket(elementService.selectBucket(context.getPartitionKey(),
					Bucket.BucketId.with(be.getId().getProjectId(), be.getId().getBucketHash())));
		}
		return ioService.elementPath(context.getProjectPath(), context.getProject(), be);
	}

	/**
	 * Throws IOException with the server's message unless the answer is ok; returns its body.
	 */
	protected static Object checkApi(StorageApiResponse response) throws IOException {
		// A failed answer becomes an IOException, which processElement records as ERROR with the
		// server's message.
		if (!response.isOk()) {
			throw new IOException(response.getMessage());
		}
		return response.getBody();
	}

	private AuditStorage auditStorage(StorageContext context) {
		AuditStorage audit = new AuditStorage();
		audit.setAccountId(context.getPartitionKey());
		audit.setProjectId(context.getTask().getProjectId());
		audit.setTaskId(context.getTask().getId());
		audit.setTaskName(context.getTask().getName());
		// The task state may still be null here; the audit then records null.
		audit.setState(context.getTask().getState() == null ? null : context.getTask().getState().name());
		audit.setStartTime(context.getTask().getInitDate());
		return audit;
	}

	private AuditStorageElement auditStorageElement(StorageContext context, StorageTaskElement element) {
		AuditStorageElement audit = new AuditStorageElement();
		audit.setAccountId(context.getPartitionKey());
		// Project, task and hashes come from the element id, so the audit matches the stored
		// element.
		audit.setProjectId(element.getId().getProjectId());
		audit.setTaskId(element.getId().getTaskId());
		audit.setTaskName(context.getTask().getName());
		audit.setBucketHash(element.getId().getBucketHash());
		audit.setBucketElementHash(element.getId().getBucketElementHash());
		audit.setName(element.getName());
		audit.setSize(element.getSize());
		audit.setState(element.getState().name());
		audit.setStartTime(element.getInitDate());
		return audit;
	}

}
