/*
 * Holds the state of one conversion task by passing the task, parameters, project, project path
 * and partition key to PvzConversionContext. ConversionParams adds nothing to the inherited
 * overwrite option. The class also supplies the order used to sort element snapshots by scene.
 */
package co.melnoria.plantview.local.components.recapconverter.engine;

import co.melnoria.plantview.local.components.recapconverter.domain.RecapConverterTaskElement;
import co.melnoria.projects.domain.ProjectOwned;
import co.melnoria.tasks.PvzConversionContext;
import co.melnoria.tasks.domain.Task;
import co.melnoria.tasks.domain.util.TaskElementSnapshot;

import java.nio.file.Path;
import java.util.Comparator;

/**
 * State of one running RECAPCONV task: what it works on and the scenes being converted.
 */
public class RecapConverterContext extends PvzConversionContext<RecapConverterTaskElement, RecapConverterContext.ConversionParams> {

	/**
	 * What the user asks for: overwrite = convert again the scenes whose .pvz already exists.
	 */
	public static class ConversionParams extends PvzConversionContext.OverwriteParams {
	}

	public RecapConverterContext(Task task, ConversionParams params, ProjectOwned project, Path projectPath, String partitionKey) {
		// A null params is replaced by a default ConversionParams, so the base class never
		// receives null.
		super(task, params == null ? new ConversionParams() : params, project, projectPath, partitionKey);
	}

	/**
	 * Scene id (the scene's name), then RECAP element name.
	 */
	public static Comparator<TaskElementSnapshot<RecapConverterTaskElement>> snapshotBySceneName() {
		// Sorts by scene id first and breaks ties by bucket element name, both with the inherited
		// NAME comparator. For example, two snapshots with scene "A" are ordered by their element
		// names.
		return Comparator.comparing((TaskElementSnapshot<RecapConverterTaskElement> s) -> s.getElement().getId().getSceneId(), NAME)
				.thenComparing(s -> s.getElement().getBucketElementName(), NAME);
	}
}
