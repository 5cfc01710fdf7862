/*
 * Task element of one analysis run. The plain fields record the partition, the action and whether
 * the element had a thumbnail and tiles. The transient bucket element carries the working data
 * between the engine's steps.
 */
package co.melnoria.plantview.local.components.analyzer.domain;

import co.melnoria.projects.domain.BucketElement;
import co.melnoria.tasks.domain.util.TaskElement;
import co.melnoria.tasks.domain.util.TaskElementId;

/**
 * A file met by an analysis and what the analysis does with its bucket element.
 */
public class AnalyzerTaskElement extends TaskElement<TaskElementId> {

	/**
	 * ADD: new file, new bucket element; UPDATE: changed file; DELETE: file gone, element removed;
	 * NONE: re-read by a complete analysis and found unchanged.
	 */
	public enum Action {
		ADD, UPDATE, DELETE, NONE
	}

	private String partitionKey;
	private Action action;
	/**
	 * Boxed, so null can mean not yet known; the engine sets these from whether the bucket
	 * element's thumbnail and tiles are non-null.
	 */
	private Boolean thumbnail;
	private Boolean tiles;

	/**
	 * Java serialization skips this field, so it is present only on the instance the engine built
	 * in memory.
	 */
	private transient BucketElement bucketElement;

	public String getPartitionKey() {
		return partitionKey;
	}

	public void setPartitionKey(String partitionKey) {
		this.partitionKey = partitionKey;
	}

	public Action getAction() {
		return action;
	}

	public void setAction(Action action) {
		this.action = action;
	}

	public Boolean getThumbnail() {
		return thumbnail;
	}

	public void setThumbnail(Boolean thumbnail) {
		this.thumbnail = thumbnail;
	}

	public Boolean getTiles() {
		return tiles;
	}

	public void setTiles(Boolean tiles) {
		this.tiles = tiles;
	}

	public BucketElement getBucketElement() {
		return bucketElement;
	}

	public void setBucketElement(BucketElement bucketElement) {
		this.bucketElement = bucketElement;
	}
}
