/*
 * Task element for one scene, adding a partition key and the output .pvz name to the base
 * TaskElement. RecapConverterEngine.newElement fills both when elements are created, and convert
 * reads pvzName as the output file name.
 */
package co.melnoria.plantview.local.components.recapconverter.domain;

import co.melnoria.tasks.domain.util.TaskElement;

/**
 * One scene of a RECAP bucket element converted by a RECAPCONV task into a .pvz file (pvzName) in
 * the same folder. bucketFolder, mimeType, size and checksum are those of the RECAP element.
 */
public class RecapConverterTaskElement extends TaskElement<RecapConverterTaskElementId> {

	private String partitionKey;
	private String pvzName;

	public String getPartitionKey() {
		return partitionKey;
	}

	public void setPartitionKey(String partitionKey) {
		this.partitionKey = partitionKey;
	}

	public String getPvzName() {
		return pvzName;
	}

	public void setPvzName(String pvzName) {
		this.pvzName = pvzName;
	}
}
