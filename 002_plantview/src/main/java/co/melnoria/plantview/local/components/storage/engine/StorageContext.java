/*
 * Holds the fixed inputs of one storage task run, plus two maps keyed by task element id that
 * worker threads fill while elements are in transfer. The engine calls working when an element
 * starts, workingFile once a download temp file exists, and notWorking when it ends. Snapshots may
 * be enhanced from another thread, hence the concurrent maps.
 */
package co.melnoria.plantview.local.components.storage.engine;

import co.melnoria.plantview.local.components.storage.domain.StorageTaskElement;
import co.melnoria.projects.domain.ProjectOwned;
import co.melnoria.storage.components.ProjectStorageManager;
import co.melnoria.storage.domain.StorageProject;
import co.melnoria.tasks.domain.Task;
import co.melnoria.tasks.domain.util.TaskElementId;
import co.melnoria.tasks.domain.util.TaskElementSnapshot;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * State of one running storage task: what it works on and the elements in transfer.
 */
public class StorageContext {

	private final Task task;
	private final StorageRequest request;
	private final ProjectOwned project;
	private final Path projectPath;
	private final String partitionKey;
	private final StorageProject storageProject;
	private final ProjectStorageManager projectStorageManager;

	/**
	 * Start time in epoch milliseconds for each element in progress.
	 */
	private final Map<TaskElementId, Long> workingSince = new ConcurrentHashMap<>();
	/**
	 * Present only while a file is being written; it is removed together with the start time.
	 */
	private final Map<TaskElementId, Path> workingFiles = new ConcurrentHashMap<>();

	public StorageContext(Task task, StorageRequest request, ProjectOwned project, Path projectPath, String partitionKey,
			StorageProject storageProject, ProjectStorageManager projectStorageManager) {
		this.task = task;
		this.request = request;
		this.project = project;
		this.projectPath = projectPath;
		this.partitionKey = partitionKey;
		this.storageProject = storageProject;
		this.projectStorageManager = projectStorageManager;
	}

	public void working(StorageTaskElement element) {
		workingSince.put(element.getId(), System.currentTimeMillis());
	}

	/**
	 * The file a transfer is writing, so its progress can be shown.
	 */
	public void workingFile(StorageTaskElement element, Path file) {
		workingFiles.put(element.getId(), file);
	}

	/**
	 * Must run for every started element, failures included, or the element keeps showing as
	 * working; the engine calls it in a finally block.
	 */
	public void notWorking(StorageTaskElement element) {
		workingSince.remove(element.getId());
		workingFiles.remove(element.getId());
	}

	/**
	 * Adds to a working element's snapshot the seconds spent and, while a file is written, the
	 * percentage already written.
	 */
	public void enhanceWorkingTakElementSnapshot(TaskElementSnapshot<StorageTaskElement> snapshot) {
		TaskElementId id = snapshot.getElement().getId();
		Long since = workingSince.get(id);
		if (since != null) {
			// Whole seconds, truncated: 2,500 ms elapsed shows "2 s".
			snapshot.setInfo((System.currentTimeMillis() - since) / 1000 + " s");
		}
		Path file = workingFiles.get(id);
		// The element's expected size; a null or zero size skips progress, which also avoids
		// dividing by zero.
		Long size = snapshot.getElement().getSize();
		if (file != null && size != null && size > 0) {
			// A file that is missing or unreadable, for example one already moved into place, just
			// leaves progress unset.
			try {
				// Example: 30 MB written of 120 MB gives 25. The result is capped at 100 in case
				// the file grows past the recorded size, and multiplying before dividing keeps
				// integer precision.
				snapshot.setProgress((int) Math.min(100, Files.size(file) * 100 / size));
			} catch (IOException ignored) {
			}
		}
	}

	public boolean isCancelling() {
		// Also true when the worker thread was interrupted, as happens when the pool is stopped
		// with shutdownNow.
		return task.getState() == Task.State.CANCELLING || Thread.currentThread().isInterrupted();
	}

	public Task getTask() {
		return task;
	}

	public StorageRequest getRequest() {
		return request;
	}

	public ProjectOwned getProject() {
		return project;
	}

	public Path getProjectPath() {
		return projectPath;
	}

	public String getPartitionKey() {
		return partitionKey;
	}

	public StorageProject getStorageProject() {
		return storageProject;
	}

	public ProjectStorageManager getProjectStorageManager() {
		return projectStorageManager;
	}
}
