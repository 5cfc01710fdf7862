package co.melnoria.plantview.local.components.recapconverter.engine;

import co.melnoria.plantview.local.components.recapconverter.domain.RecapConverterTaskElement;
import co.melnoria.plantview.local.components.recapconverter.domain.RecapConverterTaskElementId;
import co.melnoria.projects.domain.ProjectOwned;
import co.melnoria.tasks.domain.Task;
import co.melnoria.tasks.domain.util.TaskElementSnapshot;

import java.nio.file.Path;
import java.util.Comparator;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * State of one running RECAPCONV task: what it works on and the scenes being converted.
 */
public class RecapConverterContext {

	/**
	 * What the user asks for: overwrite = convert again the scenes whose .pvz already exists.
	 */
	public static class ConversionParams {
		private boolean overwrite;

		public boolean isOverwrite() {
			return overwrite;
		}

		public void setOverwrite(boolean overwrite) {
			this.overwrite = overwrite;
		}

		@Override
		public String toString() {
			return "ConversionParams [overwrite=" + overwrite + "]";
		}
	}

	private static final Comparator<String> NAME = Comparator.nullsLast(String.CASE_INSENSITIVE_ORDER);

	private final Task task;
	private final ConversionParams params;
	private final ProjectOwned project;
	private final Path projectPath;
	private final String partitionKey;
	private final Map<RecapConverterTaskElementId, Long> workingSince = new ConcurrentHashMap<>();
	private volatile boolean interrupted;

	public RecapConverterContext(Task task, ConversionParams params, ProjectOwned project, Path projectPath, String partitionKey) {
		this.task = task;
		this.params = params == null ? new ConversionParams() : params;
		this.project = project;
		this.projectPath = projectPath;
		this.partitionKey = partitionKey;
	}

	/**
	 * Scene id (the scene's name), then RECAP element name.
	 */
	public static Comparator<TaskElementSnapshot<RecapConverterTaskElement>> snapshotBySceneName() {
		return Comparator.comparing((TaskElementSnapshot<RecapConverterTaskElement> s) -> s.getElement().getId().getSceneId(), NAME)
				.thenComparing(s -> s.getElement().getBucketElementName(), NAME);
	}

	/**
	 * Adds to a working element's snapshot the seconds spent on it so far.
	 */
	public void enhanceWorkingTakElementSnapshot(TaskElementSnapshot<RecapConverterTaskElement> snapshot) {
		Long since = workingSince.get(snapshot.getElement().getId());
		if (since != null) {
			snapshot.setInfo((System.currentTimeMillis() - since) / 1000 + " s");
		}
	}

	public void working(RecapConverterTaskElement element) {
		workingSince.put(element.getId(), System.currentTimeMillis());
	}

	public void notWorking(RecapConverterTaskElement element) {
		workingSince.remove(element.getId());
	}

	/**
	 * Records that the run was interrupted (task cancelled) while waiting for the converter.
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

	public ConversionParams getParams() {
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
