/*
 * Extends BucketElement with one extra field, the partition key, so that a read across partitions
 * keeps each element tied to its account.
 */
package co.melnoria.projects.domain;

/**
 * A bucket element read across partitions, with the partition key (account id) it belongs to.
 */
public class BucketElementPartitioned extends BucketElement {

	private static final long serialVersionUID = 1L;

	private String partitionKey;

	public String getPartitionKey() { return partitionKey; }
	public void setPartitionKey(String partitionKey) { this.partitionKey = partitionKey; }
}
