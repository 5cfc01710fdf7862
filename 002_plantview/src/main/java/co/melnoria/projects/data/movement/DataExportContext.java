/*
 * Holds what an export reads: the partition key and, for each data type to export, its table
 * layout. The export visits the types in the order of the given map and asks layout for each one.
 */
package co.melnoria.projects.data.movement;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

public class DataExportContext {

	private final String partitionKey;
	private final Map<DataType, TableLayout> layouts;

	public DataExportContext(String partitionKey, Map<DataType, TableLayout> layouts) {
		this.partitionKey = partitionKey;
		this.layouts = layouts;
	}

	public String getPartitionKey() {
		return partitionKey;
	}

	/**
	 * Returns a new list, so changing it leaves the context untouched. Its order follows the map
	 * passed to the constructor.
	 */
	public List<DataType> getDataTypes() {
		return new ArrayList<>(layouts.keySet());
	}

	public TableLayout layout(DataType type) {
		return layouts.get(type);
	}
}
