/*
 * Adds, to the base element hotspot, the bucket element of the element it sits on and that
 * element's mime group.
 */
package co.melnoria.projects.domain;

/**
 * An element hotspot together with the bucket element of the element it is placed on.
 */
public class ProjectElementHotspot extends BaseProjectElementHotspot {

	protected BucketElement bucketElement;
	/**
	 * Both fields stay null unless a caller sets them.
	 */
	protected MimeGroup mimeGroup;

	public BucketElement getBucketElement() { return bucketElement; }
	public void setBucketElement(BucketElement bucketElement) { this.bucketElement = bucketElement; }
	public MimeGroup getMimeGroup() { return mimeGroup; }
	public void setMimeGroup(MimeGroup mimeGroup) { this.mimeGroup = mimeGroup; }
}
