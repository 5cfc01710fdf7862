/*
 * Describes a mime group by key, name and priority. Equality and hashing use only the key, so
 * copies with a different priority count as the same group. The clone methods make such copies.
 */
package co.melnoria.projects.domain;

import java.io.Serializable;
import java.util.Objects;

/**
 * A group of mime types (images, scans, documents, ...): key, display name and sort priority.
 * Equality is by key.
 */
public class MimeGroup implements Serializable, Cloneable {

	private static final long serialVersionUID = 1L;

	private String key;
	private String name;
	private int priority;

	public String getKey() { return key; }
	public void setKey(String key) { this.key = key; }
	public String getName() { return name; }
	public void setName(String name) { this.name = name; }
	public int getPriority() { return priority; }
	public void setPriority(int priority) { this.priority = priority; }

	@Override
	public MimeGroup clone() {
		try {
			// A shallow copy is enough here: the fields are immutable Strings and an int, so the
			// copy and the original never share anything mutable.
			return (MimeGroup) super.clone();
		} catch (CloneNotSupportedException e) {
			// This is unreachable, because the class implements Cloneable.
			throw new IllegalStateException(e);
		}
	}

	/**
	 * The original keeps its priority. The copy still equals the original, so adding both to a set
	 * keeps only one of them.
	 */
	public MimeGroup cloneWithPriority(int priority) {
		MimeGroup copy = clone();
		copy.priority = priority;
		return copy;
	}

	@Override
	public boolean equals(Object o) {
		if (this == o) return true;
		if (!(o instanceof MimeGroup)) return false;
		// Name and priority are ignored, so groups with the same key are interchangeable as set
		// members or map keys.
		return Objects.equals(key, ((MimeGroup) o).key);
	}

	@Override
	public int hashCode() { return Objects.hashCode(key); }

	@Override
	public String toString() { return "MimeGroup [key=" + key + ", name=" + name + ", priority=" + priority + "]"; }
}
