/*
 * Task element for storage tasks. It holds a persisted name and the bucket element's checksum and
 * size, plus two transient links to the bucket element and the storage element that the transfer
 * code reads.
 */
package co.melnoria.plantview.local.components.storage.domain;

import co.melnoria.projects.domain.BucketElement;
import co.melnoria.storage.domain.StorageElement;
import co.melnoria.tasks.domain.util.TaskElement;
import co.melnoria.tasks.domain.util.TaskElementId;

/**
 * A bucket element moved by a storage task (STORE or RETRIEVE). name, checksum and size are the
 * storage file's; the bucket element's are kept beside them.
 */
public class StorageTaskElement extends TaskElement<TaskElementId> {

	private String name;
	private String bucketElementChecksum;
	private Long bucketElementSize;

	/**
	 * Transient, so these links are not part of the serialized form; they are set on the in-memory
	 * element before the run, and the transfer code uses both without null checks.
	 */
	private transient BucketElement bucketElement;
	private transient StorageElement storageElement;

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public String getBucketElementChecksum() {
		return bucketElementChecksum;
	}

	public void setBucketElementChecksum(String bucketElementChecksum) {
		this.bucketElementChecksum = bucketElementChecksum;
	}

	public Long getBucketElementSize() {
		return bucketElementSize;
	}

	public void setBucketElementSize(Long bucketElementSize) {
		this.bucketElementSize = bucketElementSize;
	}

	public BucketElement getBucketElement() {
		return bucketElement;
	}

	/**
	 * Plain setter despite its name; a second call replaces the first value.
	 */
	public void addBucketElement(BucketElement bucketElement) {
		this.bucketElement = bucketElement;
	}

	public StorageElement getStorageElement() {
		return storageElement;
	}

	public void addStorageElement(StorageElement storageElement) {
		this.storageElement = storageElement;
	}
}
