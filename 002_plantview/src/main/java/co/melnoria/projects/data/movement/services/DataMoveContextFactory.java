package co.melnoria.projects.data.movement.services;

import co.melnoria.projects.data.movement.DataExportContext;
import co.melnoria.projects.data.movement.DataImportContext;
import co.melnoria.projects.data.movement.DataType;
import co.melnoria.projects.data.movement.ImportType;
import co.melnoria.projects.domain.Project;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

/**
 * Builds the contexts of the data moves: every data type is exported and imported.
 */
@Component
public class DataMoveContextFactory {

	@Autowired
	private TriggerImportHandler triggerImportHandler;

	public DataExportContext exportProjectContext(String partitionKey) {
		return new DataExportContext(partitionKey, DataType.all());
	}

	/**
	 * Import of a version of projectId (published or a local backup). After a replace the project
	 * equals that version, so its change-log is cleared.
	 */
	public DataImportContext importProjectContext(String partitionKey, String projectId, boolean replace) {
		DataImportContext context = new DataImportContext(partitionKey, projectId, null, importType(replace),
				DataType.all());
		if (replace) {
			context.addImportHandler(triggerImportHandler);
		}
		return context;
	}

	/**
	 * Import of a package file as a new local project; the project is the one the data set holds.
	 */
	public DataImportContext importLocalProjectFromFileContext(String partitionKey, boolean replace) {
		return new DataImportContext(partitionKey, null, null, importType(replace), DataType.all());
	}

	/**
	 * Import of a package file into the existing local project; the project keeps its own publish
	 * state (check-in date, account and message).
	 */
	public DataImportContext importLocalProjectFromFileContext(Project project, String partitionKey, boolean replace) {
		DataImportContext context = new DataImportContext(partitionKey, project.getId(), project,
				importType(replace), DataType.all());
		context.addImportFilter(PublishProjectImportFilter.newFilter(project));
		return context;
	}

	private static ImportType importType(boolean replace) {
		return replace ? ImportType.REPLACE : ImportType.INSERT_UPDATE;
	}
}
