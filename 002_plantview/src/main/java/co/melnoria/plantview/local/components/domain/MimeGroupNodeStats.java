/*
 * Extends a mime group node with an icon and a group name for display. The node's group key and
 * both sizes are copied in at construction.
 */
package co.melnoria.plantview.local.components.domain;

import co.melnoria.projects.domain.MimeGroupNode;

/**
 * A mime group's node counts with the icon and name the statistics view shows.
 */
public class MimeGroupNodeStats extends MimeGroupNode {

	private String icon;
	private String groupName;

	/**
	 * Copies the values, so later changes to the source node are not reflected here.
	 */
	public MimeGroupNodeStats(MimeGroupNode node, String icon, String groupName) {
		setGroupKey(node.getGroupKey());
		setNodeSize(node.getNodeSize());
		setElementSize(node.getElementSize());
		this.icon = icon;
		this.groupName = groupName;
	}

	public String getIcon() {
		return icon;
	}

	public String getGroupName() {
		return groupName;
	}
}
