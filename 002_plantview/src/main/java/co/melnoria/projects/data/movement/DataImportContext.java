/*
 * Carries the settings of one import together with the handlers and filters registered on it
 * before the import starts. The import reads the data types in the layout map's order and may fill
 * in projectId. The handler and filter lists are live, so anything added later is seen by a
 * running import.
 */
package co.melnoria.projects.data.movement;

import co.melnoria.projects.domain.Project;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/**
 * What an import writes: the partition, the target project (null = the data set's own project),
 * the data types and whether the project's rows of those types are replaced; plus the handlers
 * and filters that take part.
 */
public class DataImportContext {

	private final String partitionKey;
	/**
	 * Not final: the import fills it in from the data set when the caller passes null.
	 */
	private String projectId;
	private final Project project;
	private final ImportType importType;
	private final Map<DataType, TableLayout> layouts;
	private final List<ImportHandlerAdapter> importHandlers = new ArrayList<>();
	private final List<ImportFilter> importFilters = new ArrayList<>();

	public DataImportContext(String partitionKey, String projectId, Project project, ImportType importType,
			Map<DataType, TableLayout> layouts) {
		this.partitionKey = partitionKey;
		this.projectId = projectId;
		this.project = project;
		this.importType = importType;
		this.layouts = layouts;
	}

	public String getPartitionKey() {
		return partitionKey;
	}

	public String getProjectId() {
		return projectId;
	}

	/** Set by the import to the data set's project when the context names none. */
	public void setProjectId(String projectId) {
		this.projectId = projectId;
	}

	public Project getProject() {
		return project;
	}

	public ImportType getImportType() {
		return importType;
	}

	/**
	 * A null import type counts as not replacing and so behaves like INSERT_UPDATE.
	 */
	public boolean isReplace() {
		return ImportType.REPLACE.equals(importType);
	}

	/**
	 * A fresh list in the map's iteration order. The import writes the tables in this order, so
	 * the map passed in decides which table is written first.
	 */
	public List<DataType> getDataTypes() {
		return new ArrayList<>(layouts.keySet());
	}

	public TableLayout layout(DataType type) {
		return layouts.get(type);
	}

	/**
	 * Handlers run in the order they are added, both before and after the rows are written.
	 */
	public void addImportHandler(ImportHandlerAdapter handler) {
		importHandlers.add(handler);
	}

	/**
	 * Returns the live list, not a copy.
	 */
	public List<ImportHandlerAdapter> getImportHandlers() {
		return importHandlers;
	}

	/** A null filter is ignored. */
	public void addImportFilter(ImportFilter filter) {
		if (filter != null) {
			importFilters.add(filter);
		}
	}

	public List<ImportFilter> getImportFilters() {
		return importFilters;
	}
}
