/*
 * Holds one mime type found in a project, with its group's key and priority copied alongside.
 */
package co.melnoria.projects.domain;

/**
 * A mime type present in a project, with the key and priority of its group.
 */
public class MimeType {

	private String mimeType;
	private String groupKey;
	/**
	 * This is a primitive int, so it reads as 0 when never set.
	 */
	private int groupPriority;

	public String getMimeType() { return mimeType; }
	public void setMimeType(String mimeType) { this.mimeType = mimeType; }
	public String getGroupKey() { return groupKey; }
	public void setGroupKey(String groupKey) { this.groupKey = groupKey; }
	public int getGroupPriority() { return groupPriority; }
	public void setGroupPriority(int groupPriority) { this.groupPriority = groupPriority; }
}
