/*
 * Tree node for a jsTree view of project elements, extending the generic Node with an int
 * priority, the backing bucket element, its mime group and a download flag. The factory code fills
 * these alongside Node's id, parent, text and data map. getData(key) reads typed values back out
 * of that map.
 */
package co.melnoria.plantview.local.components.service;

import co.melnoria.components.web.jstree.Node;
import co.melnoria.projects.domain.BucketElement;
import co.melnoria.projects.domain.MimeGroup;

public class JstreeElementNode extends Node {

  private int priority;

  private BucketElement bucketElement;

  private MimeGroup mimeGroup;

  /**
   * Boxed so it can be left unset; equals and hashCode treat null as a value of its own.
   */
  private Boolean downloaded;

  public int getPriority() {
    return priority;
  }

  public void setPriority(int priority) {
    this.priority = priority;
  }

  public BucketElement getBucketElement() {
    return bucketElement;
  }

  public void setBucketElement(BucketElement bucketElement) {
    this.bucketElement = bucketElement;
  }

  public MimeGroup getMimeGroup() {
    return mimeGroup;
  }

  public void setMimeGroup(MimeGroup mimeGroup) {
    this.mimeGroup = mimeGroup;
  }

  public Boolean getDownloaded() {
    return downloaded;
  }

  public void setDownloaded(Boolean downloaded) {
    this.downloaded = downloaded;
  }

  /**
   * Returns null when no data map exists; otherwise the stored value is cast unchecked to the
   * caller's type, so a mismatch shows up as ClassCastException where the caller uses the result.
   */
  @SuppressWarnings("unchecked")
  public <T> T getData(String key) {
    if (getData() != null) {
      Object o = getData().get(key);
      return (T) o;
    } else {
      return null;
    }
  }

  /**
   * Only the four fields declared here take part, not Node's id, parent or text. Two nodes with
   * the same element, flag, group and priority therefore hash alike and compare equal even with
   * different ids.
   */
  @Override
  public int hashCode() {
    final int prime = 31;
    int result = 1;
    result = prime * result + ((bucketElement == null) ? 0 : bucketElement.hashCode());
    result = prime * result + ((downloaded == null) ? 0 : downloaded.hashCode());
    result = prime * result + ((mimeGroup == null) ? 0 : mimeGroup.hashCode());
    result = prime * result + priority;
    return result;
  }

  @Override
  public boolean equals(Object obj) {
    if (this == obj) return true;
    if (obj == null) return false;
    if (getClass() != obj.getClass()) return false;
    JstreeElementNode other = (JstreeElementNode) obj;
    if (bucketElement == null) {
      if (other.bucketElement != null) return false;
    } else if (!bucketElement.equals(other.bucketElement)) return false;
    if (downloaded == null) {
      if (other.downloaded != null) return false;
    } else if (!downloaded.equals(other.downloaded)) return false;
    if (mimeGroup == null) {
      if (other.mimeGroup != null) return false;
    } else if (!mimeGroup.equals(other.mimeGroup)) return false;
    if (priority != other.priority) return false;
    return true;
  }

  /**
   * Fields that are null are left out, and Node's own toString is appended at the end.
   */
  @Override
  public String toString() {
    return "JstreeElementNode [priority="
        + priority
        + ", "
        + (bucketElement != null ? "bucketElement=" + bucketElement + ", " : "")
        + (mimeGroup != null ? "mimeGroup=" + mimeGroup + ", " : "")
        + (downloaded != null ? "downloaded=" + downloaded : "")
        + (super.toString() != null ? "toString()=" + super.toString() : "")
        + "]";
  }
}
