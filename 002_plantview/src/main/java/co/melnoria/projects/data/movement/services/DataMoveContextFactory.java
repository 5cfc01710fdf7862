/*
 * Hands out the contexts that drive exports and imports of a partition's project data, each given
 * the table layout of every DataType. Layouts are read from the repository's column catalog the
 * first time a type is needed and cached for all later contexts of this bean. Imports differ in
 * the project they target and what they attach: a replace of a known project gets the change-log
 * handler, an import into an existing local project gets a filter that keeps its publish state,
 * and an import as a new project gets neither.
 */
package co.melnoria.projects.data.movement.services;

import co.melnoria.projects.data.movement.DataExportContext;
import co.melnoria.projects.data.movement.DataImportContext;
import co.melnoria.projects.data.movement.DataType;
import co.melnoria.projects.data.movement.ImportType;
import co.melnoria.projects.data.movement.TableLayout;
import co.melnoria.projects.domain.Project;
import co.melnoria.projects.repository.ProjectsRepository;

import java.util.LinkedHashMap;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

/**
 * Builds the contexts of the data moves: every data type is exported and imported.
 */
@Component
public class DataMoveContextFactory {

	@Autowired
	private TriggerImportHandler triggerImportHandler;
	@Autowired
	private ProjectsRepository projectsRepository;

	/**
	 * Per-type layout cache, filled lazily through computeIfAbsent and never cleared, so each
	 * table's columns are queried from the repository at most once for the life of this bean.
	 */
	private final Map<DataType, TableLayout> layouts = new ConcurrentHashMap<>();

	/** Every data type with its table layout, read from the catalog once. */
	private Map<DataType, TableLayout> layouts() {
		// A fresh LinkedHashMap on every call keeps the types in declaration order and gives each
		// context a map of its own, while the TableLayout objects inside are shared.
		Map<DataType, TableLayout> all = new LinkedHashMap<>();
		for (DataType type : DataType.values()) {
			all.put(type, layouts.computeIfAbsent(type,
					t -> new TableLayout(t, projectsRepository.dataMoveColumns(t.getTable()))));
		}
		return all;
	}

	public DataExportContext exportProjectContext(String partitionKey) {
		return new DataExportContext(partitionKey, layouts());
	}

	/**
	 * Import of a version of projectId (published or a local backup). After a replace the project
	 * equals that version, so its change-log is cleared.
	 */
	public DataImportContext importProjectContext(String partitionKey, String projectId, boolean replace) {
		// No Project object is passed here; the replace flag only picks REPLACE or INSERT_UPDATE,
		// and INSERT_UPDATE imports get no handler, so their change-log is kept.
		DataImportContext context = new DataImportContext(partitionKey, projectId, null, importType(replace),
				layouts());
		if (replace) {
			context.addImportHandler(triggerImportHandler);
		}
		return context;
	}

	/**
	 * Import of a package file as a new local project; the project is the one the data set holds.
	 */
	public DataImportContext importLocalProjectFromFileContext(String partitionKey, boolean replace) {
		// Both project id and project are null, so the target project has to come from the
		// imported data itself.
		return new DataImportContext(partitionKey, null, null, importType(replace), layouts());
	}

	/**
	 * Import of a package file into the existing local project; the project keeps its own publish
	 * state (check-in date, account and message).
	 */
	public DataImportContext importLocalProjectFromFileContext(Project project, String partitionKey, boolean replace) {
		// The replace flag only selects the import type here; no change-log handler is attached,
		// whichever value it has.
		DataImportContext context = new DataImportContext(partitionKey, project.getId(), project,
				importType(replace), layouts());
		context.addImportFilter(PublishProjectImportFilter.newFilter(project));
		return context;
	}

	/**
	 * true gives REPLACE, false gives INSERT_UPDATE.
	 */
	private static ImportType importType(boolean replace) {
		return replace ? ImportType.REPLACE : ImportType.INSERT_UPDATE;
	}
}
