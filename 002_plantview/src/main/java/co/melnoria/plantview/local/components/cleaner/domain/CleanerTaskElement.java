/*
 * Holds a stored cleaner task element: its partition key, its notInTree flag, and its thumbnail
 * and tiles strings. It also carries a transient link to the bucket element being deleted. Setting
 * that link copies the element's size and checksum into the inherited task element fields, so the
 * link must be set before those fields are read or saved.
 */
package co.melnoria.plantview.local.components.cleaner.domain;

import co.melnoria.projects.domain.BucketElement;
import co.melnoria.tasks.domain.util.TaskElement;
import co.melnoria.tasks.domain.util.TaskElementId;

/**
 * A bucket element a cleaner task deletes (file, cache and metadata). notInTree: stored but used by
 * no tree node; otherwise a file the metadata does not describe (new or changed).
 */
public class CleanerTaskElement extends TaskElement<TaskElementId> {

	private String partitionKey;
	private boolean notInTree;
	private String thumbnail;
	private String tiles;

	/**
	 * Marked transient, so Java serialization skips it and it must be attached again at runtime.
	 */
	private transient BucketElement bucketElement;

	public String getPartitionKey() {
		return partitionKey;
	}

	public void setPartitionKey(String partitionKey) {
		this.partitionKey = partitionKey;
	}

	public boolean isNotInTree() {
		return notInTree;
	}

	public void setNotInTree(boolean notInTree) {
		this.notInTree = notInTree;
	}

	public String getThumbnail() {
		return thumbnail;
	}

	public void setThumbnail(String thumbnail) {
		this.thumbnail = thumbnail;
	}

	public String getTiles() {
		return tiles;
	}

	public void setTiles(String tiles) {
		this.tiles = tiles;
	}

	public BucketElement getBucketElement() {
		return bucketElement;
	}

	public void setBucketElement(BucketElement bucketElement) {
		this.bucketElement = bucketElement;
		// A null argument clears the link but leaves the size and checksum as they were.
		if (bucketElement != null) {
			this.size = bucketElement.getSize();
			this.checksum = bucketElement.getChecksum();
		}
	}
}
