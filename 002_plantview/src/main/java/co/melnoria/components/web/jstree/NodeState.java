/*
 * Holds three optional flags for a jsTree node. The Boolean fields stay null until set, and null,
 * not false, is what marks a flag as unset.
 */
package co.melnoria.components.web.jstree;

/**
 * jsTree node state; an unset flag is left out of the JSON.
 */
public class NodeState {

	private Boolean opened;
	private Boolean disabled;
	private Boolean selected;

	public Boolean getOpened() {
		return opened;
	}

	public void setOpened(Boolean opened) {
		this.opened = opened;
	}

	public Boolean getDisabled() {
		return disabled;
	}

	public void setDisabled(Boolean disabled) {
		this.disabled = disabled;
	}

	public Boolean getSelected() {
		return selected;
	}

	public void setSelected(Boolean selected) {
		this.selected = selected;
	}

}
