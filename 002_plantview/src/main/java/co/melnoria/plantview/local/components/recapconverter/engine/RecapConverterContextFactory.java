/*
 * Builds a RecapConverterContext from a task's inputs; RecapConverterEngineService calls create
 * instead of the constructor.
 */
package co.melnoria.plantview.local.components.recapconverter.engine;

import co.melnoria.projects.domain.ProjectOwned;
import co.melnoria.tasks.domain.Task;

import java.nio.file.Path;

public class RecapConverterContextFactory {

	public RecapConverterContext create(Task task, RecapConverterContext.ConversionParams params, ProjectOwned project, Path projectPath, String partitionKey) {
		return new RecapConverterContext(task, params, project, projectPath, partitionKey);
	}
}
