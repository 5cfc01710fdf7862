package co.melnoria.plantview.local.components.e57pvz.engine;

import co.melnoria.components.auditing.domain.Audit;
import co.melnoria.components.auditing.domain.AuditE57Pvz;
import co.melnoria.components.auditing.domain.AuditE57PvzElement;
import co.melnoria.plantview.local.components.e57pvz.domain.E57PvzTaskElement;
import co.melnoria.plantview.local.components.e57pvz.domain.E57PvzTaskElementId;
import co.melnoria.plantview.local.components.e57pvz.events.AuditE57PvzElementEvent;
import co.melnoria.plantview.local.components.e57pvz.events.AuditE57PvzEvent;
import co.melnoria.plantview.local.components.e57pvz.io.ExternalE57PvzHandler;
import co.melnoria.plantview.local.components.e57pvz.service.E57PvzTaskElementService;
import co.melnoria.plantview.local.components.io.service.IOService;
import co.melnoria.plantview.local.components.io.update.FileUpdateRegistry;
import co.melnoria.plantview.local.components.service.ProjectElementService;
import co.melnoria.plantview.local.components.session.LocalProjectCache;
import co.melnoria.projects.domain.BucketElement;
import co.melnoria.tasks.TaskContext;
import co.melnoria.tasks.TaskResult;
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
import org.springframework.context.ApplicationEventPublisher;
import org.springframework.util.FileSystemUtils;

/**
 * Runs an E57PVZ task: every scan of every .e57 element of the project becomes a task element and is
 * compressed by the outside compressor into a .pvz file beside the .e57 (name.pvz for a single-scan
 * file, name_index.pvz otherwise), which the next analysis picks up. A scan whose .pvz exists is
 * skipped unless the request asks to overwrite. A failing scan ends in error; the task goes on.
 */
public class E57PvzEngine {

	private static final Logger logger = LoggerFactory.getLogger(E57PvzEngine.class);

	@Autowired
	private TaskService taskService;
	@Autowired
	private E57PvzTaskElementService taskElementService;
	@Autowired
	private ProjectElementService elementService;
	@Autowired
	private LocalProjectCache localProjectCache;
	@Autowired
	private IOService ioService;
	@Autowired
	private ExternalE57PvzHandler handler;
	@Autowired
	private ApplicationEventPublisher publisher;

	public E57PvzResponse execute(E57PvzContext context) {
		Task task = context.getTask();
		TaskContext taskContext = TaskContext.instance().forTask(task).withService(taskService);
		AuditE57Pvz audit = new AuditE57Pvz();
		audit.setAccountId(context.getPartitionKey());
		audit.setProjectId(task.getProjectId());
		audit.setTaskId(task.getId());
		audit.setTaskName(task.getName());
		audit.setState(task.getState() == null ? null : task.getState().name());
		audit.setStartTime(task.getInitDate());
		publisher.publishEvent(new AuditE57PvzEvent(this, audit, Audit.Phases.start));
		E57PvzResponse response = new E57PvzResponse();
		Map<E57PvzTaskElement, Path> elements = Collections.emptyMap();
		try {
			elements = loadTaskElements(context);
			taskElementService.insertTaskElements(new ArrayList<>(elements.keySet()));
			taskContext.withTargetTotal(elements.size());
			for (Map.Entry<E57PvzTaskElement, Path> entry : elements.entrySet()) {
				if (context.isCancelling()) {
					break;
				}
				if (entry.getKey().getState() == TaskElement.State.INIT) {
					processElement(context, entry.getKey(), entry.getValue());
				}
				taskContext.targetDone();
			}
		} catch (Throwable t) {
			logger.error("e57pvz task " + task.getId(), t);
			response.setCause(t);
			response.setMessage(t.getMessage() == null ? t.getClass().getSimpleName() : t.getMessage());
		} finally {
			if (Thread.interrupted()) {
				context.interrupted();
			}
			endTask(context, elements.keySet(), response);
			audit.setState(task.getState().name());
			audit.setEndTime(task.getEndDate());
			audit.setError(task.getMessage());
			publisher.publishEvent(new AuditE57PvzEvent(this, audit, Audit.Phases.end));
			taskContext.reset();
		}
		return response;
	}

	/**
	 * One element per scan, ordered by .e57 name and scan index; an .e57 whose scans can't be read
	 * gives a single element (index 0) already in error.
	 */
	private Map<E57PvzTaskElement, Path> loadTaskElements(E57PvzContext context) {
		String partitionKey = context.getPartitionKey();
		String projectId = context.getTask().getProjectId();
		List<BucketElement> e57s = new ArrayList<>();
		for (BucketElement be : elementService.listBucketElementMicroWithBucket(partitionKey, projectId,
				localProjectCache.getProjectExclusionId(partitionKey, projectId))) {
			if ("e57".equalsIgnoreCase(be.getExt())) {
				e57s.add(be);
			}
		}
		e57s.sort(Comparator.comparing(BucketElement::getName, String.CASE_INSENSITIVE_ORDER));
		Map<E57PvzTaskElement, Path> elements = new LinkedHashMap<>();
		for (BucketElement be : e57s) {
			Path e57 = ioService.elementPath(context.getProjectPath(), context.getProject(), be);
			Long size = null;
			List<String> scans;
			String error = null;
			try {
				size = Files.size(e57);
				scans = handler.listScans(e57);
				if (scans.isEmpty()) {
					error = "No scan in " + e57.getFileName();
				}
			} catch (IOException x) {
				error = x.getMessage();
				scans = Collections.emptyList();
			}
			for (int i = 0; i < Math.max(1, scans.size()); i++) {
				E57PvzTaskElement element = new E57PvzTaskElement();
				element.setId(E57PvzTaskElementId.with(context.getTask().getId(), projectId, be.getId().getBucketHash(), be.getId().getHash(), i));
				element.setPartitionKey(partitionKey);
				element.setBucketElementName(be.getName());
				element.setBucketFolder(be.getBucket() == null ? null : be.getBucket().getFolder());
				element.setMimeType(be.getMimeType());
				element.setSize(size);
				element.setChecksum(be.getChecksum());
				element.setScanName(scans.isEmpty() ? null : scans.get(i));
				element.setPvzName(be.getName() + (scans.size() > 1 ? "_" + i : "") + ".pvz");
				if (error != null) {
					element.setState(TaskElement.State.ERROR);
					element.setMessage(error);
					element.setEndDate(new Date());
				} else {
					element.setState(TaskElement.State.INIT);
				}
				elements.put(element, e57);
			}
		}
		return elements;
	}

	private void processElement(E57PvzContext context, E57PvzTaskElement element, Path e57) {
		element.setState(TaskElement.State.WORKING);
		element.setInitDate(new Date());
		taskElementService.updateTaskElement(element);
		context.working(element);
		AuditE57PvzElement audit = auditElement(context, element);
		publisher.publishEvent(new AuditE57PvzElementEvent(this, audit, Audit.Phases.start));
		Path work = null;
		try {
			Path target = e57.resolveSibling(element.getPvzName());
			if (!context.getParams().isOverwrite() && Files.exists(target)) {
				element.setState(TaskElement.State.SKIPPED);
				element.setMessage("Already compressed: " + element.getPvzName());
			} else {
				work = Files.createTempDirectory("e57pvz-");
				Path pvz = handler.compress(e57, element.getId().getScanIndex(), work, element.getPvzName());
				try (FileUpdateRegistry.Permit permit = ioService.fileUpdateRegistry().beginWrite(target)) {
					Files.move(pvz, target, StandardCopyOption.REPLACE_EXISTING);
				}
				element.setState(TaskElement.State.DONE);
				element.setMessage(element.getPvzName());
			}
		} catch (InterruptedException x) {
			context.interrupted();
			element.setState(TaskElement.State.CANCELLED);
		} catch (Throwable t) {
			if (context.isCancelling()) {
				element.setState(TaskElement.State.CANCELLED);
			} else {
				logger.error("e57pvz element " + element.getId(), t);
				element.setState(TaskElement.State.ERROR);
				element.setMessage(t.getMessage() == null ? t.getClass().getSimpleName() : t.getMessage());
			}
		} finally {
			if (work != null) {
				FileSystemUtils.deleteRecursively(work.toFile());
			}
			context.notWorking(element);
			element.setEndDate(new Date());
			taskElementService.updateTaskElement(element);
			audit.setState(element.getState().name());
			audit.setEndTime(element.getEndDate());
			audit.setError(element.getState() == TaskElement.State.DONE ? null : element.getMessage());
			publisher.publishEvent(new AuditE57PvzElementEvent(this, audit, Audit.Phases.end));
		}
	}

	private void endTask(E57PvzContext context, Iterable<E57PvzTaskElement> elements, E57PvzResponse response) {
		Task task = context.getTask();
		for (E57PvzTaskElement element : elements) {
			if (element.getState() == TaskElement.State.INIT || element.getState() == TaskElement.State.WORKING) {
				element.setState(TaskElement.State.CANCELLED);
				element.setEndDate(new Date());
				taskElementService.updateTaskElement(element);
			}
			switch (element.getState()) {
			case DONE: response.setDone(response.getDone() + 1); break;
			case SKIPPED: response.setSkipped(response.getSkipped() + 1); break;
			case ERROR: response.setErrors(response.getErrors() + 1); break;
			default: response.setCancelled(response.getCancelled() + 1);
			}
		}
		task.setEndDate(new Date());
		if (response.hasError()) {
			response.setCode(TaskResult.CODE_ERROR);
			task.setState(Task.State.ERROR);
			task.setMessage(response.getMessage());
		} else if (context.isCancelling()) {
			task.setState(Task.State.CANCELLED);
		} else if (response.getErrors() > 0) {
			response.setCode(TaskResult.CODE_ERROR);
			response.setMessage(response.getErrors() + " scan(s) in error");
			task.setState(Task.State.ERROR);
			task.setMessage(response.getMessage());
		} else {
			task.setState(Task.State.DONE);
		}
		taskService.endTask(task);
	}

	private static AuditE57PvzElement auditElement(E57PvzContext context, E57PvzTaskElement element) {
		AuditE57PvzElement audit = new AuditE57PvzElement();
		audit.setAccountId(context.getPartitionKey());
		audit.setProjectId(element.getId().getProjectId());
		audit.setTaskId(element.getId().getTaskId());
		audit.setTaskName(context.getTask().getName());
		audit.setBucketHash(element.getId().getBucketHash());
		audit.setBucketElementHash(element.getId().getBucketElementHash());
		audit.setScanIndex(element.getId().getScanIndex());
		audit.setName(element.getBucketElementName());
		audit.setScanName(element.getScanName());
		audit.setSize(element.getSize());
		audit.setState(element.getState().name());
		audit.setStartTime(element.getInitDate());
		return audit;
	}
}
