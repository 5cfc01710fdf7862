package co.melnoria.plantview.local.components.e57pvz.engine;

import co.melnoria.plantview.local.components.e57pvz.domain.E57PvzTaskElement;
import co.melnoria.plantview.local.components.e57pvz.domain.E57PvzTaskElementId;
import co.melnoria.projects.domain.ProjectOwned;
import co.melnoria.tasks.domain.Task;
import co.melnoria.tasks.domain.util.TaskElementSnapshot;

import java.nio.file.Path;
import java.util.Comparator;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * State of one running E57PVZ task: what it works on and the scans being compressed.
 */
public class E57PvzContext {

	/**
	 * What the user asks for: overwrite = compress again the scans whose .pvz already exists.
	 */
	public static class CompressionParams {
		private boolean overwrite;

		public boolean isOverwrite() {
			return overwrite;
		}

		public void setOverwrite(boolean overwrite) {
			this.overwrite = overwrite;
		}

		@Override
		public String toString() {
			return "CompressionParams [overwrite=" + overwrite + "]";
		}
	}

	private static final Comparator<String> NAME = Comparator.nullsLast(String.CASE_INSENSITIVE_ORDER);

	private final Task task;
	private final CompressionParams params;
	private final ProjectOwned project;
	private final Path projectPath;
	private final String partitionKey;
	private final Map<E57PvzTaskElementId, Long> workingSince = new ConcurrentHashMap<>();
	private volatile boolean interrupted;

	public E57PvzContext(Task task, CompressionParams params, ProjectOwned project, Path projectPath, String partitionKey) {
		this.task = task;
		this.params = params == null ? new CompressionParams() : params;
		this.project = project;
		this.projectPath = projectPath;
		this.partitionKey = partitionKey;
	}

	/**
	 * Scan name, then .e57 element name, then scan index.
	 */
	public static Comparator<TaskElementSnapshot<E57PvzTaskElement>> snapshotByScanName() {
		return Comparator.comparing((TaskElementSnapshot<E57PvzTaskElement> s) -> s.getElement().getScanName(), NAME)
				.thenComparing(s -> s.getElement().getBucketElementName(), NAME)
				.thenComparingInt(s -> s.getElement().getId().getScanIndex());
	}

	/**
	 * Adds to a working element's snapshot the seconds spent on it so far.
	 */
	public void enhanceWorkingTakElementSnapshot(TaskElementSnapshot<E57PvzTaskElement> snapshot) {
		Long since = workingSince.get(snapshot.getElement().getId());
		if (since != null) {
			snapshot.setInfo((System.currentTimeMillis() - since) / 1000 + " s");
		}
	}

	public void working(E57PvzTaskElement element) {
		workingSince.put(element.getId(), System.currentTimeMillis());
	}

	public void notWorking(E57PvzTaskElement element) {
		workingSince.remove(element.getId());
	}

	/**
	 * Records that the run was interrupted (task cancelled) while waiting for the compressor.
	 */
	public void interrupted() {
		interrupted = true;
	}

	public boolean isCancelling() {
		return interrupted || task.getState() == Task.State.CANCELLING || Thread.currentThread().isInterrupted();
	}

	public Task getTask() {
		return task;
	}

	public CompressionParams getParams() {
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
