/*
 * Extends ProjectElement with tree display data: the mime group, a children flag and a download
 * flag.
 */
package co.melnoria.projects.domain;

/**
 * A project element as shown in the tree: its mime group, whether it has children and whether its
 * data is downloaded.
 */
public class ProjectElementNode extends ProjectElement {

	private static final long serialVersionUID = 1L;

	/**
	 * The flag is a Boolean, so null means not yet determined, as opposed to false for no
	 * children.
	 */
	private Boolean children;
	private MimeGroup mimeGroup;
	/**
	 * This is a primitive, so a new node reads as not downloaded.
	 */
	private boolean downloaded;

	public Boolean getChildren() { return children; }
	public void setChildren(Boolean children) { this.children = children; }
	public MimeGroup getMimeGroup() { return mimeGroup; }
	public void setMimeGroup(MimeGroup mimeGroup) { this.mimeGroup = mimeGroup; }
	public boolean isDownloaded() { return downloaded; }
	public void setDownloaded(boolean downloaded) { this.downloaded = downloaded; }
}
