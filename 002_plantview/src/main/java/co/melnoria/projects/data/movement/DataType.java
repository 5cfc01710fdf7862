/*
 * Lists, in import order, each table a data set carries. Each constant records its table, the
 * column that ties a row to its project, the table's change-log table and the columns that never
 * leave the local database. TableLayout uses the project column and local columns to decide which
 * catalog columns belong in a data set. The repository gets table and column names from here
 * together with ColumnValue pairs.
 */
package co.melnoria.projects.data.movement;

import java.util.Arrays;
import java.util.Collections;
import java.util.List;

/**
 * The project tables a data set carries, with the column holding the project id and the
 * change-log ("trigger") table of each. Their columns are read from the database catalog
 * ({@link TableLayout}); PROJECT leaves out its local-only columns.
 */
public enum DataType {
	/**
	 * PROJECT is tied to its project by its own id column, has no change-log table and keeps four
	 * columns out of every data set.
	 */
	PROJECT("projects", "id", null, "exclusion_id", "storage_active", "storage_loaded", "obsolete"),
	PROJECT_TAG("projects_tags"),
	BUCKET("buckets"),
	BUCKET_ELEMENT("buckets_elements"),
	BUCKET_ELEMENT_TAG("buckets_elements_tags"),
	BUCKET_ELEMENT_EXCLUSION("buckets_elements_exclusions"),
	PROJECT_ELEMENT("projects_elements"),
	PROJECT_ELEMENT_3D_SHOWN("projects_elements_3d_shown"),
	PROJECT_ELEMENT_3D_POSITION("projects_elements_3d_position"),
	PROJECT_ELEMENT_3D_LINKED_POSITION("projects_elements_3d_linked_position"),
	PROJECT_HOTSPOT("projects_hotspots"),
	PROJECT_HOTSPOT_COORDS("projects_hotspots_coords"),
	PROJECT_HOTSPOT_TAG("projects_hotspots_tags"),
	PROJECT_HOTSPOT_LINK("projects_hotspots_links"),
	PROJECT_HOTSPOT_EXCLUSION("projects_hotspots_exclusions"),
	PROJECT_ELEMENT_HOTSPOT("projects_elements_hotspots");

	/** A column name with a value, as passed to the repository. */
	public static class ColumnValue {
		private final String name;
		private final Object value;

		public ColumnValue(String name, Object value) {
			this.name = name;
			this.value = value;
		}

		public String getName() {
			return name;
		}

		public Object getValue() {
			return value;
		}
	}

	private final String table;
	private final String projectColumn;
	private final String triggerTable;
	private final List<String> localColumns;

	/**
	 * All other tables use project_id and a change-log table named trg_ plus the table name, for
	 * example BUCKET gives trg_buckets, and have no local columns.
	 */
	DataType(String table) {
		this(table, "project_id", "trg_" + table);
	}

	DataType(String table, String projectColumn, String triggerTable, String... localColumns) {
		this.table = table;
		this.projectColumn = projectColumn;
		this.triggerTable = triggerTable;
		// Written in lower case, because TableLayout compares them with lower-cased catalog names.
		this.localColumns = Collections.unmodifiableList(Arrays.asList(localColumns));
	}

	public String getTable() {
		return table;
	}

	public String getProjectColumn() {
		return projectColumn;
	}

	/** The change-log table; null for PROJECT, which has none. */
	public String getTriggerTable() {
		return triggerTable;
	}

	/**
	 * False only for PROJECT, the one constant built without a change-log table.
	 */
	public boolean hasTrigger() {
		return triggerTable != null;
	}

	/** Columns that describe the local workspace only and never travel. */
	public List<String> getLocalColumns() {
		return localColumns;
	}
}
