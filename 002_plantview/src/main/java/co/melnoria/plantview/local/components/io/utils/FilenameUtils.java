/*
 * Gets the extension from a Path's last name element; a null path, or a path with no file name,
 * gives an empty string.
 */
package co.melnoria.plantview.local.components.io.utils;

import java.nio.file.Path;

public final class FilenameUtils {

	private FilenameUtils() {}

	/**
	 * Extension of the file name without the dot, "" when there is none (dot files included).
	 */
	public static String getExtension(Path path) {
		Path name = path == null ? null : path.getFileName();
		if (name == null) {
			return "";
		}
		String s = name.toString();
		int dot = s.lastIndexOf('.');
		// The check dot <= 0 covers both "no dot" (-1) and a leading dot, so ".profile" gives ""
		// and "a.tar.gz" gives "gz".
		return dot <= 0 ? "" : s.substring(dot + 1);
	}
}
