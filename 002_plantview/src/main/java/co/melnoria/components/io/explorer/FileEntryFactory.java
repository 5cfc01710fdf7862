/*
 * Builds FileEntry values from paths.
 */
package co.melnoria.components.io.explorer;

import java.nio.file.Path;

public final class FileEntryFactory {

	private FileEntryFactory() {
	}

	/**
	 * Entry for an absolute path; a null path gives the top-level entry.
	 */
	public static FileEntry buildForPath(Path path) {
		if (path == null) {
			return new FileEntry(null, "", null);
		}
		Path absolute = path.toAbsolutePath().normalize();
		Path fileName = absolute.getFileName();
		// A root such as "/" has no file name, so its full path string becomes the name;
		// "/home/a/../b" gives the name "b" and the parent "/home".
		return new FileEntry(absolute, fileName != null ? fileName.toString() : absolute.toString(), absolute.getParent());
	}
}
