/*
 * Holds one listed name, whether it is a regular file, its size and its last-modified date, as the
 * storage managers fill them in. Non-file entries may carry size 0 and a null date.
 */
package co.melnoria.storage.components.entries;

import java.util.Date;

/**
 * An entry of a storage folder listing.
 */
public class FileEntry {

	private final String name;
	private final boolean file;
	private final long size;
	private final Date lastModified;

	public FileEntry(String name, boolean file, long size, Date lastModified) {
		this.name = name;
		this.file = file;
		this.size = size;
		this.lastModified = lastModified;
	}

	public String getName() {
		return name;
	}

	public boolean isFile() {
		return file;
	}

	public long getSize() {
		return size;
	}

	public Date getLastModified() {
		return lastModified;
	}

	@Override
	public String toString() {
		// A file prints as its name with its size in brackets; anything else prints as its name
		// followed by "/".
		return name + (file ? " (" + size + ")" : "/");
	}
}
