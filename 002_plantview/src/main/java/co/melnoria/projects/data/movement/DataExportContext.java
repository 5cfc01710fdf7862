package co.melnoria.projects.data.movement;

import java.util.List;

public class DataExportContext {

	private final String partitionKey;
	private final List<DataType> dataTypes;

	public DataExportContext(String partitionKey, List<DataType> dataTypes) {
		this.partitionKey = partitionKey;
		this.dataTypes = dataTypes;
	}

	public String getPartitionKey() {
		return partitionKey;
	}

	public List<DataType> getDataTypes() {
		return dataTypes;
	}
}
