/*
 * Holds two counts for one mime group under a tree node: nodeSize counts nodes, and elementSize
 * counts distinct elements.
 */
package co.melnoria.projects.domain;

/**
 * Per mime group counts under a tree node: nodes of the group and distinct elements they show.
 */
public class MimeGroupNode {

	private String groupKey;
	/**
	 * Both counts are primitive longs, so unset counts read as 0 rather than null.
	 */
	private long nodeSize;
	private long elementSize;

	public String getGroupKey() { return groupKey; }
	public void setGroupKey(String groupKey) { this.groupKey = groupKey; }
	public long getNodeSize() { return nodeSize; }
	public void setNodeSize(long nodeSize) { this.nodeSize = nodeSize; }
	public long getElementSize() { return elementSize; }
	public void setElementSize(long elementSize) { this.elementSize = elementSize; }
}
