/*
 * Holds the shared state of one conversion run: the task, the user's parameters, the project and
 * its folder, the elements being converted right now, and a cancel flag. The engine calls working
 * and notWorking around each element, while a console thread may call
 * enhanceWorkingTakElementSnapshot at the same moment, so the map is concurrent and the flag is
 * volatile. isCancelling merges three signals so that a cancel is seen however it arrived.
 */
package co.melnoria.tasks;

import co.melnoria.projects.domain.ProjectOwned;
import co.melnoria.tasks.domain.Task;
import co.melnoria.tasks.domain.util.TaskElement;
import co.melnoria.tasks.domain.util.TaskElementSnapshot;

import java.nio.file.Path;
import java.util.Comparator;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * State of one running task that turns project elements into .pvz files: what it works on and the
 * elements being converted.
 */
public abstract class PvzConversionContext<E extends TaskElement<?>, P extends PvzConversionContext.OverwriteParams> {

	/**
	 * What the user asks for: overwrite = convert again the elements whose .pvz already exists.
	 */
	public static class OverwriteParams {
		private boolean overwrite;

		public boolean isOverwrite() {
			return overwrite;
		}

		public void setOverwrite(boolean overwrite) {
			this.overwrite = overwrite;
		}

		@Override
		public String toString() {
			return getClass().getSimpleName() + " [overwrite=" + overwrite + "]";
		}
	}

	/**
	 * Case-insensitive name order with null names placed last, shared with subclasses.
	 */
	protected static final Comparator<String> NAME = Comparator.nullsLast(String.CASE_INSENSITIVE_ORDER);

	private final Task task;
	private final P params;
	private final ProjectOwned project;
	private final Path projectPath;
	private final String partitionKey;
	/**
	 * Maps an element id to the millisecond time its conversion began. An entry exists only
	 * between working and notWorking.
	 */
	private final Map<Object, Long> workingSince = new ConcurrentHashMap<>();
	private volatile boolean interrupted;

	protected PvzConversionContext(Task task, P params, ProjectOwned project, Path projectPath, String partitionKey) {
		this.task = task;
		this.params = params;
		this.project = project;
		this.projectPath = projectPath;
		this.partitionKey = partitionKey;
	}

	/**
	 * Adds to a working element's snapshot the seconds spent on it so far.
	 */
	public void enhanceWorkingTakElementSnapshot(TaskElementSnapshot<E> snapshot) {
		// Integer division floors the seconds: an element started 75,400 ms ago shows "75 s". An
		// element that is no longer working has no entry, so its info is left as it was.
		Long since = workingSince.get(snapshot.getElement().getId());
		if (since != null) {
			snapshot.setInfo((System.currentTimeMillis() - since) / 1000 + " s");
		}
	}

	public void working(E element) {
		workingSince.put(element.getId(), System.currentTimeMillis());
	}

	public void notWorking(E element) {
		workingSince.remove(element.getId());
	}

	/**
	 * Records that the run was interrupted (task cancelled) while waiting for the outside program.
	 */
	public void interrupted() {
		interrupted = true;
	}

	public boolean isCancelling() {
		// True once interrupted() has been called, while the task is stored as CANCELLING, or
		// while the current thread's interrupt flag is set. Thread.isInterrupted reads the flag
		// without clearing it.
		return interrupted || task.getState() == Task.State.CANCELLING || Thread.currentThread().isInterrupted();
	}

	public Task getTask() {
		return task;
	}

	public P getParams() {
		return params;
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
}
