/*
 * Deletes a project's change-log entries once an import has finished: postHandle reads the
 * partition key, project id and data types off the import context and calls the repository once
 * per type that has a trigger table. The two public methods can also be called directly with
 * explicit arguments. Types for which hasTrigger is false are skipped by both.
 */
package co.melnoria.projects.data.movement.services;

import co.melnoria.projects.data.movement.DataImportContext;
import co.melnoria.projects.data.movement.DataType;
import co.melnoria.projects.data.movement.ImportHandlerAdapter;
import co.melnoria.projects.repository.ProjectsRepository;

import java.util.Arrays;
import java.util.List;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

/**
 * Works on the change-log ("trigger") tables that record local changes per data table. After a
 * project has been made equal to a version (import) or sent as one (publish), the log no longer
 * describes unpublished changes.
 */
@Component
public class TriggerImportHandler extends ImportHandlerAdapter {

	/**
	 * State codes handed to the repository to select the log entries of inserted and updated rows.
	 */
	private static final List<String> INSERTED_OR_UPDATED = Arrays.asList("I", "U");

	@Autowired
	private ProjectsRepository projectsRepository;

	@Override
	public void postHandle(DataImportContext dataImportContext) {
		triggerResetState(dataImportContext.getPartitionKey(), dataImportContext.getProjectId(),
				dataImportContext.getDataTypes());
		triggerEmptyTable(dataImportContext.getPartitionKey(), dataImportContext.getProjectId(),
				dataImportContext.getDataTypes());
	}

	/**
	 * Drops the log entries of inserted and updated rows: those rows are now part of the version.
	 */
	public void triggerResetState(String partitionKey, String projectId, List<DataType> dataTypes) {
		dataTypes.stream().filter(DataType::hasTrigger).forEach(t -> projectsRepository
				.dataMoveDeleteTrigger(t.getTriggerTable(), partitionKey, projectId, INSERTED_OR_UPDATED));
	}

	/**
	 * Empties the project's log of the given data types.
	 */
	public void triggerEmptyTable(String partitionKey, String projectId, List<DataType> dataTypes) {
		dataTypes.stream().filter(DataType::hasTrigger).forEach(
				t -> projectsRepository.dataMoveDeleteTrigger(t.getTriggerTable(), partitionKey, projectId, null));
	}
}
