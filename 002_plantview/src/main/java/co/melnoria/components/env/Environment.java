/*
 * Every getter reads through get, which trims the property and treats an unset or blank value as
 * absent, so the defaults apply.
 */
package co.melnoria.components.env;

import java.nio.file.Path;
import java.nio.file.Paths;

/**
 * Static access to JVM system properties, for settings read in static initialisers.
 */
public final class Environment {

	private Environment() {
	}

	public static boolean isWindows() {
		// After lowercasing, an os.name value such as "Windows 10" matches; a missing os.name
		// gives false.
		return System.getProperty("os.name", "").toLowerCase().startsWith("windows");
	}

	public static boolean getBoolean(String key, boolean def) {
		String value = get(key);
		// Only "true", in any case, parses as true; "yes" or "1" give false.
		return value == null ? def : Boolean.parseBoolean(value);
	}

	public static int getInteger(String key, int def) {
		String value = get(key);
		// Non-numeric text throws NumberFormatException instead of returning the default.
		return value == null ? def : Integer.parseInt(value);
	}

	/**
	 * Null when the property is not set.
	 */
	public static Path getPath(String key) {
		String value = get(key);
		return value == null ? null : Paths.get(value);
	}

	private static String get(String key) {
		String value = System.getProperty(key);
		return value == null || value.trim().isEmpty() ? null : value.trim();
	}
}
