/*
 * Subclasses implement lookup and isProfileActive; every typed getter maps the lookup result, so a
 * missing key always yields the supplied default.
 */
package co.melnoria.components.env;

import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.Optional;

/**
 * Typed access to the application settings. Implementations only say where a raw value comes from.
 */
public abstract class EnvironmentConfiguration {

	/**
	 * The raw value of the key, empty when the key is not set.
	 */
	protected abstract Optional<String> lookup(String key);

	public abstract boolean isProfileActive(String profile);

	public boolean notProfileActive(String profile) {
		return !isProfileActive(profile);
	}

	public Optional<String> getString(String key) {
		// Returned exactly as looked up, without the trimming that the typed getters apply.
		return lookup(key);
	}

	public String getString(String key, String def) {
		return lookup(key).orElse(def);
	}

	public String getProperty(String key, String def) {
		return getString(key, def);
	}

	public Optional<Integer> getInteger(String key) {
		// The value is trimmed first, so " 42 " gives 42; text such as "4x" throws
		// NumberFormatException instead of falling back to the default.
		return lookup(key).map(v -> Integer.valueOf(v.trim()));
	}

	public int getInteger(String key, int def) {
		return getInteger(key).orElse(def);
	}

	public long getLong(String key, long def) {
		return lookup(key).map(v -> Long.valueOf(v.trim())).orElse(def);
	}

	public boolean getBoolean(String key, boolean def) {
		// Boolean.valueOf gives true only for "true" in any case; any other set value gives false,
		// not the default.
		return lookup(key).map(v -> Boolean.valueOf(v.trim())).orElse(def);
	}

	public Path getPath(String key, Path def) {
		return lookup(key).map(v -> Paths.get(v.trim())).orElse(def);
	}
}
