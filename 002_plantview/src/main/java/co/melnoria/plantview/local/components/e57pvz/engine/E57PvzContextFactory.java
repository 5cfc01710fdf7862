/*
 * Creates E57PVZ contexts for the engine service. It passes its arguments straight to the context
 * constructor, including a null params, which the constructor replaces.
 */
package co.melnoria.plantview.local.components.e57pvz.engine;

import co.melnoria.projects.domain.ProjectOwned;
import co.melnoria.tasks.domain.Task;

import java.nio.file.Path;

public class E57PvzContextFactory {

	public E57PvzContext create(Task task, E57PvzContext.CompressionParams params, ProjectOwned project, Path projectPath, String partitionKey) {
		return new E57PvzContext(task, params, project, projectPath, partitionKey);
	}
}
