/*
 * Runs an analysis as a background task through the inherited submit. work imports the folder and
 * stores one task element per file to handle, together with any new buckets, before processing
 * starts. Elements are then processed by a fixed pool of worker threads, while the calling thread
 * waits on every future in order and advances progress. Workers share the context, which tracks
 * working times and cancellation. After all futures, and only when not cancelling, scans are
 * linked against the merged metadata; endTask finally cancels unfinished elements, tallies the
 * response and closes the task.
 */
package co.melnoria.plantview.local.components.analyzer.engine.service;

import co.melnoria.components.auditing.domain.Audit;
import co.melnoria.components.auditing.domain.AuditAnalyzer;
import co.melnoria.components.auditing.domain.AuditAnalyzerElement;
import co.melnoria.plantview.local.components.analyzer.domain.AnalyzerTaskElement;
import co.melnoria.plantview.local.components.analyzer.domain.AnalyzerTaskElement.Action;
import co.melnoria.plantview.local.components.analyzer.engine.AnalysisOptions;
import co.melnoria.plantview.local.components.analyzer.engine.AnalyzerContext;
import co.melnoria.plantview.local.components.analyzer.engine.AnalyzerContextFactory;
import co.melnoria.plantview.local.components.analyzer.engine.AnalyzerResponse;
import co.melnoria.plantview.local.components.analyzer.engine.ElementSymlinkBinder;
import co.melnoria.plantview.local.components.analyzer.events.AuditAnalyzerElementEvent;
import co.melnoria.plantview.local.components.analyzer.events.AuditAnalyzerEvent;
import co.melnoria.plantview.local.components.analyzer.service.AnalyzerProjectService;
import co.melnoria.plantview.local.components.analyzer.service.AnalyzerTaskElementService;
import co.melnoria.plantview.local.components.analyzer.service.MetadataSnapshot;
import co.melnoria.plantview.local.components.io.metadata.VpzMetadataReader;
import co.melnoria.plantview.local.components.io.mimetype.MimeTypes;
import co.melnoria.plantview.local.components.io.service.ChecksumReader;
import co.melnoria.plantview.local.components.io.service.IOService;
import co.melnoria.projects.domain.BaseBucketElement.BucketElementId;
import co.melnoria.projects.domain.BucketElement;
import co.melnoria.projects.domain.Dimension;
import co.melnoria.projects.domain.ProjectOwned;
import co.melnoria.projects.domain.Scan;
import co.melnoria.tasks.TaskContext;
import co.melnoria.tasks.TaskEnding;
import co.melnoria.tasks.domain.Task;
import co.melnoria.tasks.domain.util.TaskElement;
import co.melnoria.tasks.domain.util.TaskElementId;
import co.melnoria.tasks.service.TaskEngineService;
import co.melnoria.tasks.service.TaskService;
import co.melnoria.vpz.spi.VpzScan;

import java.io.IOException;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Date;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.TimeUnit;

import javax.imageio.ImageIO;
import javax.imageio.ImageReader;
import javax.imageio.stream.ImageInputStream;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.context.ApplicationEventPublisher;
import org.springframework.stereotype.Service;

/**
 * Runs an analysis task: compares the project folder with the metadata snapshot, records each file
 * to work on as a task element (ADD, UPDATE, DELETE), then reads each one (size, checksum, type,
 * dimensions, cube faces, scan header) on options.numberOfThreads threads and writes its bucket
 * element; finally links scans to their panoramas. Cancelling the task's future stops the run.
 */
@Service
public class AnalyzerEngineService extends TaskEngineService<AnalyzerContext, AnalyzerResponse> {

	private static final Logger logger = LoggerFactory.getLogger(AnalyzerEngineService.class);

	@Autowired
	private TaskService taskService;
	@Autowired
	private AnalyzerTaskElementService taskElementService;
	@Autowired
	private AnalyzerProjectService projectService;
	@Autowired
	private AnalyzerContextFactory contextFactory;
	@Autowired
	private IOService ioService;
	@Autowired
	private ChecksumReader checksumReader;
	@Autowired
	private ApplicationEventPublisher publisher;

	public AnalyzerEngineService() {
		super("analyzer");
	}

	/**
	 * Starts the analysis of an inserted task; returns at once.
	 */
	public Future<AnalyzerResponse> run(Task task, ProjectOwned project, Path projectPath, String partitionKey, MetadataSnapshot snapshot,
			AnalysisOptions options) {
		AnalyzerContext context = contextFactory.forTask(task, project, projectPath, partitionKey, snapshot, options);
		// The work is handed to the inherited submit, keyed by partition and task id; the returned
		// future is the caller's handle on the run.
		return submit(partitionKey, task.getId(), context, () -> work(context));
	}

	AnalyzerResponse work(AnalyzerContext context) {
		Task task = context.getTask();
		// Progress is reported through this task context against the target total set below, and
		// it is reset in the finally block.
		TaskContext taskContext = TaskContext.instance().forTask(task).withService(taskService);
		AuditAnalyzer audit = new AuditAnalyzer();
		audit.setAccountId(context.getPartitionKey());
		audit.setProjectId(task.getProjectId());
		audit.setTaskId(task.getId());
		audit.setComplete(context.getOptions().isComplete());
		audit.setDeleteMissing(context.getOptions().isDeleteMissing());
		// The start audit copies the task state, which may still be null at this point.
		audit.setState(task.getState() == null ? null : task.getState().name());
		audit.setStartTime(task.getInitDate());
		publisher.publishEvent(new AuditAnalyzerEvent(this, audit, Audit.Phases.start));
		AnalyzerResponse response = new AnalyzerResponse();
		// Starts empty, so the finally block can end the task even when the import fails before
		// any element exists.
		List<AnalyzerTaskElement> elements = new ArrayList<>();
		// Created before the try so that finally can always shut it down; the size comes from the
		// options and is at least 1.
		ExecutorService workers = Executors.newFixedThreadPool(context.getOptions().getNumberOfThreads());
		boolean interrupted = false;
		try {
			context.importProjectPath();
			elements = taskElements(context);
			// Task elements are stored before any work starts, and buckets are inserted before
			// elements, so that new elements have a bucket to join.
			taskElementService.insertTaskElements(elements);
			context.getBuckets().values().forEach(b -> projectService.insertBucketIfMissing(context.getPartitionKey(), b));
			taskContext.withTargetTotal(elements.size());
			List<Future<?>> futures = new ArrayList<>();
			for (AnalyzerTaskElement element : elements) {
				// processElement catches every Throwable itself, so a future normally completes
				// without an exception.
				futures.add(workers.submit(() -> processElement(context, element)));
			}
			// Futures are awaited in submission order, and progress advances once per element, so
			// the count can lag when later elements finish first.
			for (Future<?> future : futures) {
				try {
					future.get();
				} catch (ExecutionException e) {
					// A failed future is only logged; the element's own state already records the
					// outcome.
					logger.error("analyzer task " + task.getId(), e.getCause());
				}
				taskContext.targetDone();
			}
			// Scans are linked only on a run that was not cancelled.
			if (!context.isCancelling()) {
				bindSymlinks(context, elements);
			}
		} catch (InterruptedException e) {
			interrupted = true;
		} catch (Throwable t) {
			logger.error("analyzer task " + task.getId(), t);
			response.setCause(t);
			response.setMessage(t.getMessage() == null ? t.getClass().getSimpleName() : t.getMessage());
		} finally {
			// shutdownNow interrupts running workers, so isCancelling becomes true in them; the
			// wait of up to 30 s lets them record their element state before endTask counts.
			workers.shutdownNow();
			try {
				workers.awaitTermination(30, TimeUnit.SECONDS);
			} catch (InterruptedException e) {
				interrupted = true;
			}
			endTask(context, elements, response, interrupted);
			audit.setAdded(response.getAdded());
			audit.setUpdated(response.getUpdated());
			audit.setDeleted(response.getDeleted());
			audit.setErrors(response.getErrors());
			// The end audit reads state, end date and message from the task after endTask has
			// closed it.
			audit.setState(task.getState().name());
			audit.setEndTime(task.getEndDate());
			audit.setError(task.getMessage());
			publisher.publishEvent(new AuditAnalyzerEvent(this, audit, Audit.Phases.end));
			taskContext.reset();
		}
		return response;
	}

	private List<AnalyzerTaskElement> taskElements(AnalyzerContext context) {
		List<AnalyzerTaskElement> elements = new ArrayList<>();
		// Elements are ordered as adds, then changed files, then unchanged ones re-read as UPDATE
		// in complete runs only, then deletions with deleteMissing only.
		context.getBucketElementsToAdd().forEach(be -> elements.add(taskElement(context, be, Action.ADD)));
		context.getBucketElementsToUpdateExcluded().forEach(be -> elements.add(taskElement(context, be, Action.UPDATE)));
		if (context.getOptions().isComplete()) {
			context.getBucketElementsUnchanged().forEach(be -> elements.add(taskElement(context, be, Action.UPDATE)));
		}
		if (context.getOptions().isDeleteMissing()) {
			context.getBucketElementsMissing().forEach(be -> elements.add(taskElement(context, be, Action.DELETE)));
		}
		return elements;
	}

	private AnalyzerTaskElement taskElement(AnalyzerContext context, BucketElement be, Action action) {
		AnalyzerTaskElement element = new AnalyzerTaskElement();
		// The id joins the task id with project, bucket hash and element hash, so each element
		// appears once per task.
		element.setId(TaskElementId.with(context.getTask().getId(), be.getId().getProjectId(), be.getId().getBucketHash(), be.getId().getHash()));
		element.setPartitionKey(context.getPartitionKey());
		element.setAction(action);
		element.setState(TaskElement.State.INIT);
		element.setBucketElementName(be.getName());
		// A missing element may have no bucket object; its bucket hash then stands for the folder.
		element.setBucketFolder(be.getBucket() == null ? be.getId().getBucketHash() : be.getBucket().getFolder());
		element.setMimeType(be.getMimeType());
		element.setSize(be.getSize());
		element.setChecksum(be.getChecksum());
		MimeTypes type = MimeTypes.of(be);
		element.setGroupKey(type.typeGroupKey());
		element.setGroupPriority(type.typeGroupPriority());
		// These flags record whether the cache existed before the work; processElement refreshes
		// them afterwards.
		element.setThumbnail(be.getThumbnail() != null);
		element.setTiles(be.getTiles() != null);
		element.setBucketElement(be);
		return element;
	}

	void processElement(AnalyzerContext context, AnalyzerTaskElement element) {
		// An element skipped here stays INIT, and endTask later passes it to
		// TaskEnding.cancelUnfinished.
		if (context.isCancelling()) {
			return;
		}
		element.setState(TaskElement.State.WORKING);
		element.setInitDate(new Date());
		// Persisted as WORKING before any file access, so a running element can be seen.
		taskElementService.updateTaskElement(element);
		context.working(element);
		AuditAnalyzerElement audit = new AuditAnalyzerElement();
		audit.setAccountId(context.getPartitionKey());
		audit.setProjectId(element.getId().getProjectId());
		audit.setTaskId(element.getId().getTaskId());
		audit.setBucketHash(element.getId().getBucketHash());
		audit.setBucketElementHash(element.getId().getBucketElementHash());
		audit.setName(element.getBucketElementName());
		audit.setMimeType(element.getMimeType());
		audit.setAction(element.getAction().name());
		audit.setState(element.getState().name());
		audit.setStartTime(element.getInitDate());
		publisher.publishEvent(new AuditAnalyzerElementEvent(this, audit, Audit.Phases.start));
		try {
			switch (element.getAction()) {
			// Metadata is read first, so the inserted element already has its checksum and
			// dimensions.
			case ADD:
				readMetadata(context, element.getBucketElement());
				projectService.insertBucketElement(context.getPartitionKey(), element.getBucketElement());
				break;
			case UPDATE:
				update(context, element);
				break;
			// Reached by DELETE, the only other action a task element starts with.
			default:
				delete(context, element.getBucketElement());
			}
			// Read back after the action, because update may have replaced the bucket element with
			// the stored one for an unchanged file.
			BucketElement be = element.getBucketElement();
			element.setMimeType(be.getMimeType());
			element.setSize(be.getSize());
			element.setChecksum(be.getChecksum());
			element.setThumbnail(be.getThumbnail() != null);
			element.setTiles(be.getTiles() != null);
			element.setState(TaskElement.State.DONE);
			element.setMessage(null);
		} catch (Throwable t) {
			// A failure while cancelling, such as an interrupted read, counts as CANCELLED rather
			// than ERROR.
			if (context.isCancelling()) {
				element.setState(TaskElement.State.CANCELLED);
			} else {
				logger.error("analyzer element " + element.getId(), t);
				element.setState(TaskElement.State.ERROR);
				element.setMessage(t.getMessage() == null ? t.getClass().getSimpleName() : t.getMessage());
			}
		} finally {
			// Always runs, so the working clock is removed and the final state persisted even on
			// failure.
			context.notWorking(element);
			element.setEndDate(new Date());
			taskElementService.updateTaskElement(element);
			audit.setSize(element.getSize());
			// The action is copied again because update may have turned UPDATE into NONE.
			audit.setAction(element.getAction().name());
			audit.setState(element.getState().name());
			audit.setEndTime(element.getEndDate());
			audit.setError(element.getMessage());
			publisher.publishEvent(new AuditAnalyzerElementEvent(this, audit, Audit.Phases.end));
		}
	}

	/**
	 * Re-reads a changed (or, in a complete analysis, any) file; an unchanged one becomes NONE. The
	 * stored element keeps what the user gave it (custom data, scan markup, ...); its generated cache
	 * is dropped when the options say so.
	 */
	private void update(AnalyzerContext context, AnalyzerTaskElement element) throws IOException {
		BucketElement disk = element.getBucketElement();
		// The stored copy is fetched before readMetadata fills the disk element with fresh
		// checksum and dimensions.
		BucketElement stored = context.getSnapshot().getElement(disk.getId());
		readMetadata(context, disk);
		// Unchanged means the same checksum, size and MIME type; nothing is written then, and the
		// stored element, cache included, stands for the result.
		if (stored != null && Objects.equals(stored.getChecksum(), disk.getChecksum()) && Objects.equals(stored.getSize(), disk.getSize())
				&& Objects.equals(stored.getMimeType(), disk.getMimeType())) {
			element.setAction(Action.NONE);
			element.setBucketElement(stored);
			return;
		}
		if (stored != null) {
			// The stored element's user data moves onto the freshly read one, which is then
			// written in full.
			disk.setCustom(stored.getCustom());
			disk.setMerge(stored.getMerge());
			disk.setExif(stored.getExif());
			disk.setPages(stored.getPages());
			// A target set while reading the folder wins over the stored target.
			if (disk.getTarget() == null) {
				disk.setTarget(stored.getTarget());
			}
			if (stored.getTruview() != null) {
				Scan scan = disk.getTruview() == null ? new Scan() : disk.getTruview();
				scan.setUuid(stored.getTruview().getUuid());
				scan.setCoords(stored.getTruview().getCoords());
				scan.setNorthDirection(stored.getTruview().getNorthDirection());
				scan.setScanDate(stored.getTruview().getScanDate());
				scan.setMarkupXml(stored.getTruview().getMarkupXml());
				scan.setMarkupChecksum(stored.getTruview().getMarkupChecksum());
				// The existing panorama link is kept here; bindSymlinks corrects it later when
				// needed.
				scan.setSymlink(stored.getTruview().getSymlink());
				disk.setTruview(scan);
			}
			// With cleanPluginFolder the cache files are deleted and the new element keeps no
			// thumbnail or tiles reference; otherwise both references and checksums carry over.
			if (context.getOptions().isCleanPluginFolder()) {
				deleteCache(context, stored);
			} else {
				disk.setThumbnail(stored.getThumbnail());
				disk.setThumbnailChecksum(stored.getThumbnailChecksum());
				disk.setTiles(stored.getTiles());
				disk.setTilesChecksum(stored.getTilesChecksum());
			}
		}
		projectService.updateBucketElement(context.getPartitionKey(), disk);
	}

	private void delete(AnalyzerContext context, BucketElement stored) {
		projectService.deleteBucketElement(context.getPartitionKey(), stored.getId());
		// The element is removed from the metadata before its cache files are deleted.
		deleteCache(context, stored);
	}

	private void deleteCache(AnalyzerContext context, BucketElement element) {
		ioService.deletePathSafe(ioService.pluginService().thumbnailFolderPath(context.getProjectPath(), context.getProject(), element));
		ioService.deletePathSafe(ioService.pluginService().tilesPath(context.getProjectPath(), context.getProject(), element));
	}

	/**
	 * Checksum, dimensions, cube face size and scan header of a file on disk.
	 */
	void readMetadata(AnalyzerContext context, BucketElement element) throws IOException {
		MimeTypes type = MimeTypes.of(element);
		List<Path> files = context.filesOf(element.getId());
		// An element with no disk paths falls back to the target path from ioService; otherwise
		// its first path is used.
		Path main = files.isEmpty() ? ioService.elementTargetPath(context.getProjectPath(), context.getProject(), element) : files.get(0);
		if (type.isTruview()) {
			// For a folder element, checksum and header come from the TRUVIEW_FILE inside it.
			main = main.resolve(IOService.TRUVIEW_FILE);
		} else if (type.isCPano()) {
			// For a cube the front face file, named by the element hash, is read, because the
			// first path may be another face.
			main = main.resolveSibling(element.getId().getHash());
		}
		element.setChecksum(checksumReader.checksum(main));
		// A cube's size is its front face width, 2048 for a 2048x2048 face; with no readable image
		// the dimension is null and the size stays unset.
		if (type.isImage() || type == MimeTypes.EPANO || type.isCPano()) {
			element.setDimension(imageDimension(main));
			if (type.isCPano() && element.getDimension() != null) {
				element.getCubic().setSize(element.getDimension().getWidth());
			}
		} else if (type == MimeTypes.VPZ) {
			try (VpzScan scan = VpzScan.open(main)) {
				Dimension dimension = new Dimension();
				// The width prefers a column count from the metadata JSON and falls back to the
				// header width.
				dimension.setWidth(VpzMetadataReader.readColumns(scan.header().metaJson).orElse(scan.header().width));
				dimension.setHeight(scan.header().height);
				element.setDimension(dimension);
			}
		}
		// Every scan gets a Scan object, so later steps such as linking can set fields on it.
		if (type.isScan() && element.getTruview() == null) {
			element.setTruview(new Scan());
		}
	}

	private static Dimension imageDimension(Path file) throws IOException {
		try (ImageInputStream in = ImageIO.createImageInputStream(file.toFile())) {
			// A null stream or no reader for the format gives a null dimension rather than an
			// error.
			Iterator<ImageReader> readers = in == null ? null : ImageIO.getImageReaders(in);
			if (readers == null || !readers.hasNext()) {
				return null;
			}
			ImageReader reader = readers.next();
			try {
				reader.setInput(in);
				Dimension dimension = new Dimension();
				// Only image index 0 is measured.
				dimension.setWidth(reader.getWidth(0));
				dimension.setHeight(reader.getHeight(0));
				return dimension;
			} finally {
				// The reader is disposed here, and the stream closes through try-with-resources.
				reader.dispose();
			}
		}
	}

	/**
	 * Links the scans of the resulting metadata to their panoramas and stores the links that changed.
	 */
	private void bindSymlinks(AnalyzerContext context, List<AnalyzerTaskElement> elements) {
		// Starts from the stored metadata and applies only DONE elements, removing deletions and
		// putting the rest, so a NONE element keeps its stored object.
		Map<BucketElementId, BucketElement> result = new LinkedHashMap<>(context.getSnapshot().getElements());
		for (AnalyzerTaskElement element : elements) {
			if (element.getState() != TaskElement.State.DONE) {
				continue;
			}
			if (element.getAction() == Action.DELETE) {
				result.remove(element.getBucketElement().getId());
			} else {
				result.put(element.getBucketElement().getId(), element.getBucketElement());
			}
		}
		for (BucketElement scan : ElementSymlinkBinder.bind(result.values())) {
			// Only scans still in the result, and either stored before or added in this run, are
			// written.
			if (result.containsKey(scan.getId()) && (context.getSnapshot().getElement(scan.getId()) != null || isAdded(elements, scan))) {
				projectService.updateScanSymlink(context.getPartitionKey(), scan);
			}
		}
	}

	private static boolean isAdded(List<AnalyzerTaskElement> elements, BucketElement be) {
		// Compares with ==, so only the exact bucket element object of a DONE task element
		// matches.
		return elements.stream().anyMatch(e -> e.getBucketElement() == be && e.getState() == TaskElement.State.DONE);
	}

	private void endTask(AnalyzerContext context, List<AnalyzerTaskElement> elements, AnalyzerResponse response, boolean interrupted) {
		Task task = context.getTask();
		// Unfinished elements are cancelled first, so the tally below sees final states.
		TaskEnding.cancelUnfinished(elements, taskElementService::updateTaskElement);
		for (AnalyzerTaskElement element : elements) {
			if (element.getState() == TaskElement.State.ERROR) {
				response.setErrors(response.getErrors() + 1);
			} else if (element.getState() == TaskElement.State.DONE) {
				switch (element.getAction()) {
				case ADD: response.setAdded(response.getAdded() + 1); break;
				case UPDATE: response.setUpdated(response.getUpdated() + 1); break;
				case DELETE: response.setDeleted(response.getDeleted() + 1); break;
				// NONE, set when an update found the file unchanged, counts as unchanged.
				default: response.setUnchanged(response.getUnchanged() + 1);
				}
			}
		}
		// The flag passed on is true when the run was interrupted or the task was already
		// cancelling, and the error count goes with it.
		TaskEnding.endTask(taskService, task, response, interrupted || task.getState() == Task.State.CANCELLING, response.getErrors(), "element(s)");
	}
}
