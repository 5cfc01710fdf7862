/*
 * Immutable value that FileEntryFactory builds and FileEntryExplorer returns; the package-private
 * constructor keeps creation inside this package.
 */
package co.melnoria.components.io.explorer;

import java.nio.file.Path;

import com.fasterxml.jackson.databind.annotation.JsonSerialize;
import com.fasterxml.jackson.databind.ser.std.ToStringSerializer;

/**
 * A folder shown by the explorer. A null path stands for the top level (the file system roots).
 * Paths are written to JSON as plain strings, ready to be sent back as the next folder to explore.
 */
public class FileEntry {

	private final Path path;
	private final String name;
	/**
	 * Null for the top-level entry and for a file system root, which has no parent.
	 */
	private final Path parent;

	FileEntry(Path path, String name, Path parent) {
		this.path = path;
		this.name = name;
		this.parent = parent;
	}

	@JsonSerialize(using = ToStringSerializer.class)
	public Path getPath() {
		return path;
	}

	public String getName() {
		return name;
	}

	@JsonSerialize(using = ToStringSerializer.class)
	public Path getParent() {
		return parent;
	}

	/**
	 * True only for the top-level entry; a real root such as "/" has a path, so it gives false.
	 */
	public boolean isRoot() {
		return path == null;
	}
}
