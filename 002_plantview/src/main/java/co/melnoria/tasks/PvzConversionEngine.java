/*
 * execute publishes a start audit, builds the task elements through loadTaskElements, inserts them
 * all and sets the progress total, then hands each element still in INIT to processElement in name
 * order. Its finally block cancels what was left unfinished, counts outcomes into the response,
 * ends the task through TaskEnding and publishes the end audit. Subclasses supply the hooks: which
 * bucket elements are sources, how their parts are listed, how elements are built, converted and
 * stored. The context carries the cancel signals and the working timestamps across both methods.
 */
package co.melnoria.tasks;

import co.melnoria.components.auditing.domain.Audit;
import co.melnoria.components.auditing.domain.AuditTask;
import co.melnoria.components.auditing.domain.AuditTaskElement;
import co.melnoria.plantview.local.components.io.service.IOService;
import co.melnoria.plantview.local.components.io.update.FileUpdateRegistry;
import co.melnoria.plantview.local.components.service.ProjectElementService;
import co.melnoria.plantview.local.components.session.LocalProjectCache;
import co.melnoria.projects.domain.BucketElement;
import co.melnoria.tasks.domain.Task;
import co.melnoria.tasks.domain.util.TaskElement;
import co.melnoria.tasks.service.TaskService;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.context.ApplicationEvent;
import org.springframework.context.ApplicationEventPublisher;
import org.springframework.util.FileSystemUtils;

/**
 * Runs a task that turns project elements into .pvz files: every part (scan, scene) of every source
 * element of the project becomes a task element, ordered by source name, and is converted by an
 * outside program into a .pvz file beside its source, which the next analysis picks up. A part whose
 * .pvz exists is skipped unless the request asks to overwrite. A source whose parts can't be listed
 * gives a single element already in error; a failing part ends in error; the task goes on.
 */
public abstract class PvzConversionEngine<C extends PvzConversionContext<E, ?>, E extends TaskElement<?>, R extends TaskCountResult> {

	private final Logger logger = LoggerFactory.getLogger(getClass());

	@Autowired
	private TaskService taskService;
	@Autowired
	private ProjectElementService elementService;
	@Autowired
	private LocalProjectCache localProjectCache;
	@Autowired
	private IOService ioService;
	@Autowired
	private ApplicationEventPublisher publisher;

	private final String name;
	private final String part;
	private final String workPrefix;
	private final String skipped;

	/**
	 * name: in log lines; part: what a source holds (scan, scene); workPrefix: of the temporary
	 * folders; skipped: the message of a skipped element, before the .pvz name.
	 */
	protected PvzConversionEngine(String name, String part, String workPrefix, String skipped) {
		this.name = name;
		this.part = part;
		this.workPrefix = workPrefix;
		this.skipped = skipped;
	}

	/**
	 * Filters the project's bucket elements; a non-source gets no task element at all.
	 */
	protected abstract boolean isSource(BucketElement be);

	/**
	 * An empty list or an IOException turns the source into one ERROR element, while an
	 * InterruptedException ends loading and the whole run.
	 */
	protected abstract List<String> listParts(Path source) throws IOException, InterruptedException;

	/**
	 * The element of the index-th part (parts is empty when they can't be listed, index is then 0)
	 * with its id, partition key and .pvz name.
	 */
	protected abstract E newElement(C context, BucketElement be, List<String> parts, int index);

	protected abstract String pvzName(E element);

	/**
	 * Runs the outside program on the element's part; returns the .pvz it wrote in work.
	 */
	protected abstract Path convert(Path source, E element, Path work) throws IOException, InterruptedException;

	protected abstract void insertTaskElements(List<E> elements);

	protected abstract void updateTaskElement(E element);

	protected abstract R newResponse();

	protected abstract AuditTask newAudit();

	/**
	 * The element's audit with the fields of its kind set.
	 */
	protected abstract AuditTaskElement newAudit(E element);

	protected abstract ApplicationEvent auditEvent(AuditTask audit, Audit.Phases phase);

	/**
	 * Returns the response with per-state counts, plus a cause and message when the run itself
	 * failed.
	 */
	public R execute(C context) {
		Task task = context.getTask();
		// The context is thread-local, so it is reset in finally to leave this pooled thread clean
		// for the next task.
		TaskContext taskContext = TaskContext.instance().forTask(task).withService(taskService);
		AuditTask audit = newAudit();
		audit.setAccountId(context.getPartitionKey());
		audit.setProjectId(task.getProjectId());
		audit.setTaskId(task.getId());
		audit.setTaskName(task.getName());
		audit.setState(task.getState() == null ? null : task.getState().name());
		audit.setStartTime(task.getInitDate());
		publisher.publishEvent(auditEvent(audit, Audit.Phases.start));
		R response = newResponse();
		// Starts as an empty map so the finally block still works when loading throws before any
		// element exists.
		Map<E, Path> elements = Collections.emptyMap();
		try {
			elements = loadTaskElements(context);
			// Every element is inserted, including those already in ERROR, before any conversion
			// begins.
			insertTaskElements(new ArrayList<>(elements.keySet()));
			taskContext.withTargetTotal(elements.size());
			for (Map.Entry<E, Path> entry : elements.entrySet()) {
				// Checked before each element. Elements not reached stay INIT and become CANCELLED
				// in the finally block.
				if (context.isCancelling()) {
					break;
				}
				if (entry.getKey().getState() == TaskElement.State.INIT) {
					processElement(context, entry.getKey(), entry.getValue());
				}
				// Counts every element, including those in ERROR from loading, so progress still
				// reaches the total.
				taskContext.targetDone();
			}
		} catch (InterruptedException x) {
			context.interrupted();
		} catch (Throwable t) {
			logger.error(name + " task " + task.getId(), t);
			response.setCause(t);
			response.setMessage(t.getMessage() == null ? t.getClass().getSimpleName() : t.getMessage());
		} finally {
			// Thread.interrupted clears the flag, so the later stores run on a non-interrupted
			// thread, while the context keeps isCancelling true for endTask.
			if (Thread.interrupted()) {
				context.interrupted();
			}
			// Runs before counting, so count only ever sees terminated states.
			TaskEnding.cancelUnfinished(elements.keySet(), this::updateTaskElement);
			elements.keySet().forEach(e -> response.count(e.getState()));
			// With part "scan" and three failed elements, the task message becomes "3 scan(s) in
			// error", unless the run failed or was cancelled.
			TaskEnding.endTask(taskService, task, response, context.isCancelling(), response.getErrors(), part + "(s)");
			// endTask has just set the state, so name() cannot meet a null here.
			audit.setState(task.getState().name());
			audit.setEndTime(task.getEndDate());
			audit.setError(task.getMessage());
			publisher.publishEvent(auditEvent(audit, Audit.Phases.end));
			taskContext.reset();
		}
		return response;
	}

	private Map<E, Path> loadTaskElements(C context) throws InterruptedException {
		String partitionKey = context.getPartitionKey();
		String projectId = context.getTask().getProjectId();
		List<BucketElement> sources = new ArrayList<>();
		for (BucketElement be : elementService.listBucketElementMicroWithBucket(partitionKey, projectId,
				localProjectCache.getProjectExclusionId(partitionKey, projectId))) {
			if (isSource(be)) {
				sources.add(be);
			}
		}
		// Case-insensitive order by name. List.sort is stable, so equal names keep their listing
		// order.
		sources.sort(Comparator.comparing(BucketElement::getName, String.CASE_INSENSITIVE_ORDER));
		Map<E, Path> elements = new LinkedHashMap<>();
		for (BucketElement be : sources) {
			Path source = ioService.elementPath(context.getProjectPath(), context.getProject(), be);
			Long size = null;
			List<String> parts;
			String error = null;
			try {
				// A missing source fails here before listParts runs, and the catch then leaves
				// parts empty.
				size = Files.size(source);
				parts = listParts(source);
				if (parts.isEmpty()) {
					error = "No " + part + " in " + source.getFileName();
				}
			} catch (IOException x) {
				error = x.getMessage();
				parts = Collections.emptyList();
			}
			// Three parts give indices 0 to 2. An empty list still gives one element, index 0,
			// which carries the error.
			for (int i = 0; i < Math.max(1, parts.size()); i++) {
				E element = newElement(context, be, parts, i);
				element.setBucketElementName(be.getName());
				element.setBucketFolder(be.getBucket() == null ? null : be.getBucket().getFolder());
				element.setMimeType(be.getMimeType());
				element.setSize(size);
				element.setChecksum(be.getChecksum());
				// An element with an error ends at load time with its end date set, so execute
				// never processes it.
				if (error != null) {
					element.setState(TaskElement.State.ERROR);
					element.setMessage(error);
					element.setEndDate(new Date());
				} else {
					element.setState(TaskElement.State.INIT);
				}
				// All parts of one source map to the same source path.
				elements.put(element, source);
			}
		}
		return elements;
	}

	private void processElement(C context, E element, Path source) {
		element.setState(TaskElement.State.WORKING);
		element.setInitDate(new Date());
		// Stored as WORKING before the conversion starts, so consoles and the working time show
		// the element as in progress.
		updateTaskElement(element);
		context.working(element);
		AuditTaskElement audit = newAudit(element);
		audit.setAccountId(context.getPartitionKey());
		audit.setProjectId(element.getId().getProjectId());
		audit.setTaskId(element.getId().getTaskId());
		audit.setTaskName(context.getTask().getName());
		audit.setBucketHash(element.getId().getBucketHash());
		audit.setBucketElementHash(element.getId().getBucketElementHash());
		audit.setName(element.getBucketElementName());
		audit.setSize(element.getSize());
		audit.setState(element.getState().name());
		audit.setStartTime(element.getInitDate());
		publisher.publishEvent(auditEvent(audit, Audit.Phases.start));
		Path work = null;
		try {
			// The .pvz sits in the source's folder, under the name the subclass gives.
			Path target = source.resolveSibling(pvzName(element));
			// An existing .pvz is only skipped when overwrite is off; its message is the skipped
			// prefix followed by the .pvz name.
			if (!context.getParams().isOverwrite() && Files.exists(target)) {
				element.setState(TaskElement.State.SKIPPED);
				element.setMessage(skipped + pvzName(element));
			} else {
				// a cancel whose interrupt was consumed on the way (database, events) still stops here
				if (context.isCancelling()) {
					throw new InterruptedException();
				}
				// Each element gets its own temporary folder, which the finally block deletes
				// whatever the outcome.
				work = Files.createTempDirectory(workPrefix);
				Path pvz = convert(source, element, work);
				// The move runs under a write permit on the target. REPLACE_EXISTING lets an
				// overwrite succeed over an older .pvz.
				try (FileUpdateRegistry.Permit permit = ioService.fileUpdateRegistry().beginWrite(target)) {
					Files.move(pvz, target, StandardCopyOption.REPLACE_EXISTING);
				}
				element.setState(TaskElement.State.DONE);
				element.setMessage(pvzName(element));
			}
		} catch (InterruptedException x) {
			context.interrupted();
			element.setState(TaskElement.State.CANCELLED);
		} catch (Throwable t) {
			// A failure that happens while cancelling counts as CANCELLED rather than ERROR, and
			// is not logged.
			if (context.isCancelling()) {
				element.setState(TaskElement.State.CANCELLED);
			} else {
				logger.error(name + " element " + element.getId(), t);
				element.setState(TaskElement.State.ERROR);
				element.setMessage(t.getMessage() == null ? t.getClass().getSimpleName() : t.getMessage());
			}
		} finally {
			if (work != null) {
				FileSystemUtils.deleteRecursively(work.toFile());
			}
			context.notWorking(element);
			element.setEndDate(new Date());
			updateTaskElement(element);
			audit.setState(element.getState().name());
			audit.setEndTime(element.getEndDate());
			// Only DONE clears the audit error, so a skipped element's message is also recorded
			// there.
			audit.setError(element.getState() == TaskElement.State.DONE ? null : element.getMessage());
			publisher.publishEvent(auditEvent(audit, Audit.Phases.end));
		}
	}
}
