/*
 * Task element of an E57PVZ run. To the shared task element fields it adds the partition key, the
 * scan's name as read from the .e57 file, and the target .pvz file name.
 */
package co.melnoria.plantview.local.components.e57pvz.domain;

import co.melnoria.tasks.domain.util.TaskElement;

/**
 * One scan of an .e57 bucket element compressed by an E57PVZ task into a .pvz file (pvzName) in the
 * same folder. bucketFolder, mimeType, size and checksum are those of the .e57 element.
 */
public class E57PvzTaskElement extends TaskElement<E57PvzTaskElementId> {

	private String partitionKey;
	/**
	 * Null when the .e57's scans could not be listed. An unnamed scan holds an empty string.
	 */
	private String scanName;
	private String pvzName;

	public String getPartitionKey() {
		return partitionKey;
	}

	public void setPartitionKey(String partitionKey) {
		this.partitionKey = partitionKey;
	}

	public String getScanName() {
		return scanName;
	}

	public void setScanName(String scanName) {
		this.scanName = scanName;
	}

	public String getPvzName() {
		return pvzName;
	}

	public void setPvzName(String pvzName) {
		this.pvzName = pvzName;
	}
}
