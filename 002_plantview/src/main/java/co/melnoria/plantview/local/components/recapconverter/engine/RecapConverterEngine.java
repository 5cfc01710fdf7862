package co.melnoria.plantview.local.components.recapconverter.engine;

import co.melnoria.components.auditing.domain.Audit;
import co.melnoria.components.auditing.domain.AuditRecapConverter;
import co.melnoria.components.auditing.domain.AuditRecapConverterElement;
import co.melnoria.plantview.local.components.recapconverter.domain.RecapConverterTaskElement;
import co.melnoria.plantview.local.components.recapconverter.domain.RecapConverterTaskElementId;
import co.melnoria.plantview.local.components.recapconverter.events.AuditRecapConverterElementEvent;
import co.melnoria.plantview.local.components.recapconverter.events.AuditRecapConverterEvent;
import co.melnoria.plantview.local.components.recapconverter.io.decap.DecapExecHandler;
import co.melnoria.plantview.local.components.recapconverter.service.RecapConverterTaskElementService;
import co.melnoria.plantview.local.components.io.mimetype.MimeTypes;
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
 * Runs a RECAPCONV task: every scene of every RECAP element of the project becomes a task element
 * and is converted by the outside converter into a .pvz file beside the project file
 * (name_sceneId.pvz), which the next analysis picks up. A scene whose .pvz exists is skipped unless
 * the request asks to overwrite. A failing scene ends in error; the task goes on.
 */
public class RecapConverterEngine {

	private static final Logger logger = LoggerFactory.getLogger(RecapConverterEngine.class);

	@Autowired
	private TaskService taskService;
	@Autowired
	private RecapConverterTaskElementService taskElementService;
	@Autowired
	private ProjectElementService elementService;
	@Autowired
	private LocalProjectCache localProjectCache;
	@Autowired
	private IOService ioService;
	@Autowired
	private DecapExecHandler handler;
	@Autowired
	private ApplicationEventPublisher publisher;

	public RecapConverterResponse execute(RecapConverterContext context) {
		Task task = context.getTask();
		TaskContext taskContext = TaskContext.instance().forTask(task).withService(taskService);
		AuditRecapConverter audit = new AuditRecapConverter();
		audit.setAccountId(context.getPartitionKey());
		audit.setProjectId(task.getProjectId());
		audit.setTaskId(task.getId());
		audit.setTaskName(task.getName());
		audit.setState(task.getState() == null ? null : task.getState().name());
		audit.setStartTime(task.getInitDate());
		publisher.publishEvent(new AuditRecapConverterEvent(this, audit, Audit.Phases.start));
		RecapConverterResponse response = new RecapConverterResponse();
		Map<RecapConverterTaskElement, Path> elements = Collections.emptyMap();
		try {
			elements = loadTaskElements(context);
			taskElementService.insertTaskElements(new ArrayList<>(elements.keySet()));
			taskContext.withTargetTotal(elements.size());
			for (Map.Entry<RecapConverterTaskElement, Path> entry : elements.entrySet()) {
				if (context.isCancelling()) {
					break;
				}
				if (entry.getKey().getState() == TaskElement.State.INIT) {
					processElement(context, entry.getKey(), entry.getValue());
				}
				taskContext.targetDone();
			}
		} catch (InterruptedException x) {
			context.interrupted();
		} catch (Throwable t) {
			logger.error("recapconverter task " + task.getId(), t);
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
			publisher.publishEvent(new AuditRecapConverterEvent(this, audit, Audit.Phases.end));
			taskContext.reset();
		}
		return response;
	}

	/**
	 * One element per scene, ordered by RECAP element name; a RECAP element whose scenes can't be
	 * listed gives a single element (empty scene id) already in error.
	 */
	private Map<RecapConverterTaskElement, Path> loadTaskElements(RecapConverterContext context) throws InterruptedException {
		String partitionKey = context.getPartitionKey();
		String projectId = context.getTask().getProjectId();
		List<BucketElement> recaps = new ArrayList<>();
		for (BucketElement be : elementService.listBucketElementMicroWithBucket(partitionKey, projectId,
				localProjectCache.getProjectExclusionId(partitionKey, projectId))) {
			if (MimeTypes.RECAP.is(be.getMimeType())) {
				recaps.add(be);
			}
		}
		recaps.sort(Comparator.comparing(BucketElement::getName, String.CASE_INSENSITIVE_ORDER));
		Map<RecapConverterTaskElement, Path> elements = new LinkedHashMap<>();
		for (BucketElement be : recaps) {
			Path rcp = ioService.elementPath(context.getProjectPath(), context.getProject(), be);
			Long size = null;
			List<String> scenes;
			String error = null;
			try {
				size = Files.size(rcp);
				scenes = handler.listScenes(rcp);
				if (scenes.isEmpty()) {
					error = "No scene in " + rcp.getFileName();
				}
			} catch (IOException x) {
				error = x.getMessage();
				scenes = Collections.emptyList();
			}
			for (String sceneId : error != null ? Collections.singletonList("") : scenes) {
				RecapConverterTaskElement element = new RecapConverterTaskElement();
				element.setId(RecapConverterTaskElementId.with(context.getTask().getId(), projectId, be.getId().getBucketHash(), be.getId().getHash(), sceneId));
				element.setPartitionKey(partitionKey);
				element.setBucketElementName(be.getName());
				element.setBucketFolder(be.getBucket() == null ? null : be.getBucket().getFolder());
				element.setMimeType(be.getMimeType());
				element.setSize(size);
				element.setChecksum(be.getChecksum());
				element.setPvzName(be.getName() + "_" + sceneId.replaceAll("[^A-Za-z0-9._-]", "_") + ".pvz");
				if (error != null) {
					element.setState(TaskElement.State.ERROR);
					element.setMessage(error);
					element.setEndDate(new Date());
				} else {
					element.setState(TaskElement.State.INIT);
				}
				elements.put(element, rcp);
			}
		}
		return elements;
	}

	private void processElement(RecapConverterContext context, RecapConverterTaskElement element, Path rcp) {
		element.setState(TaskElement.State.WORKING);
		element.setInitDate(new Date());
		taskElementService.updateTaskElement(element);
		context.working(element);
		AuditRecapConverterElement audit = auditElement(context, element);
		publisher.publishEvent(new AuditRecapConverterElementEvent(this, audit, Audit.Phases.start));
		Path work = null;
		try {
			Path target = rcp.resolveSibling(element.getPvzName());
			if (!context.getParams().isOverwrite() && Files.exists(target)) {
				element.setState(TaskElement.State.SKIPPED);
				element.setMessage("Already converted: " + element.getPvzName());
			} else {
				work = Files.createTempDirectory("decap-");
				Path pvz = handler.convert(rcp, element.getId().getSceneId(), work, element.getPvzName());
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
				logger.error("recapconverter element " + element.getId(), t);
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
			publisher.publishEvent(new AuditRecapConverterElementEvent(this, audit, Audit.Phases.end));
		}
	}

	private void endTask(RecapConverterContext context, Iterable<RecapConverterTaskElement> elements, RecapConverterResponse response) {
		Task task = context.getTask();
		for (RecapConverterTaskElement element : elements) {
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
			response.setMessage(response.getErrors() + " scene(s) in error");
			task.setState(Task.State.ERROR);
			task.setMessage(response.getMessage());
		} else {
			task.setState(Task.State.DONE);
		}
		taskService.endTask(task);
	}

	private static AuditRecapConverterElement auditElement(RecapConverterContext context, RecapConverterTaskElement element) {
		AuditRecapConverterElement audit = new AuditRecapConverterElement();
		audit.setAccountId(context.getPartitionKey());
		audit.setProjectId(element.getId().getProjectId());
		audit.setTaskId(element.getId().getTaskId());
		audit.setTaskName(context.getTask().getName());
		audit.setBucketHash(element.getId().getBucketHash());
		audit.setBucketElementHash(element.getId().getBucketElementHash());
		audit.setSceneId(element.getId().getSceneId());
		audit.setName(element.getBucketElementName());
		audit.setSize(element.getSize());
		audit.setState(element.getState().name());
		audit.setStartTime(element.getInitDate());
		return audit;
	}
}
