/*
 * Extends the task element key with a scan index, so each scan of one .e57 element has its own id.
 * equals, hashCode and toString all include the index.
 */
package co.melnoria.plantview.local.components.e57pvz.domain;

import co.melnoria.tasks.domain.util.TaskElementId;

/**
 * Key of an E57PVZ task element: the .e57 bucket element and the index of the scan inside it.
 */
public class E57PvzTaskElementId extends TaskElementId {

	private int scanIndex;

	public static E57PvzTaskElementId with(String taskId, String projectId, String bucketHash, String bucketElementHash, int scanIndex) {
		E57PvzTaskElementId id = new E57PvzTaskElementId();
		id.setTaskId(taskId);
		id.setProjectId(projectId);
		id.setBucketHash(bucketHash);
		id.setBucketElementHash(bucketElementHash);
		id.scanIndex = scanIndex;
		return id;
	}

	public int getScanIndex() {
		return scanIndex;
	}

	public void setScanIndex(int scanIndex) {
		this.scanIndex = scanIndex;
	}

	@Override
	public boolean equals(Object o) {
		// The index is compared after the inherited fields, so scans 0 and 1 of the same .e57 file
		// are distinct keys.
		return super.equals(o) && scanIndex == ((E57PvzTaskElementId) o).scanIndex;
	}

	@Override
	public int hashCode() {
		// Mixes the index into the inherited hash. For example, an inherited hash h and index 2
		// give 31*h + 2, so scans of one file land in different buckets.
		return 31 * super.hashCode() + scanIndex;
	}

	@Override
	public String toString() {
		// Appends the index after the inherited text, for example ".../2" for scan 2.
		return super.toString() + "/" + scanIndex;
	}
}
