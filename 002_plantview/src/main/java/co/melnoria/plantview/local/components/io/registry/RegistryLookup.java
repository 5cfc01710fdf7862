/*
 * Reads and writes the viewer settings kept in a properties file whose path comes from a system
 * property. Every value, program and set call reloads the file from disk, so a value written by
 * set is seen by the next read. A missing or unreadable file simply yields no values, and set is
 * the only writer.
 */
package co.melnoria.plantview.local.components.io.registry;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.Optional;
import java.util.Properties;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * The values the outside viewers leave in the Windows registry, read from a properties file whose
 * path is the system property {@code viinplan.registry.file} (the registry stand-in on hosts without
 * one). Keys: {@code recap.path}, {@code truview.path}, {@code truview.local.enabled},
 * {@code jetstream.path}, {@code scalypso.viewer.path}, {@code scalypso.modeler.path}. A missing
 * property, file or key means "not installed"; nothing here throws.
 */
public final class RegistryLookup {

	private static final Logger logger = LoggerFactory.getLogger(RegistryLookup.class);

	public static final String REGISTRY_FILE_PROPERTY = "viinplan.registry.file";

	private RegistryLookup() {}

	public static Optional<String> value(String key) {
		Properties properties = load();
		String value = properties.getProperty(key);
		// Blank values count as absent, and a present value is returned trimmed; e.g. " /opt/v "
		// gives "/opt/v".
		return value == null || value.trim().isEmpty() ? Optional.empty() : Optional.of(value.trim());
	}

	/** The value of the key as the path of an existing program. */
	public static Optional<Path> program(String key) {
		try {
			// Paths.get throws InvalidPathException on a malformed value; that case, like a path
			// naming no regular file, ends as empty.
			return value(key).map(Paths::get).filter(Files::isRegularFile);
		} catch (RuntimeException x) {
			return Optional.empty();
		}
	}

	/** Sets a value; false when there is no registry file to write. */
	public static synchronized boolean set(String key, String value) {
		Path file = file();
		if (file == null) {
			return false;
		}
		// The whole file is reloaded and rewritten with this one key changed, so the other keys
		// survive. If reading fails, only what was loaded before the failure is written back,
		// together with this key.
		Properties properties = load();
		properties.setProperty(key, value);
		try (OutputStream out = Files.newOutputStream(file)) {
			properties.store(out, null);
			return true;
		} catch (IOException | RuntimeException x) {
			logger.warn("Cannot write registry file {}: {}", file, x.getMessage());
			return false;
		}
	}

	private static Path file() {
		String name = System.getProperty(REGISTRY_FILE_PROPERTY);
		try {
			// A blank property means there is no file, and a path that cannot be parsed is treated
			// the same way instead of being thrown.
			return name == null || name.trim().isEmpty() ? null : Paths.get(name.trim());
		} catch (RuntimeException x) {
			return null;
		}
	}

	private static Properties load() {
		Properties properties = new Properties();
		Path file = file();
		// A missing file, or a folder at that path, gives empty properties without a warning; only
		// read errors are logged.
		if (file != null && Files.isRegularFile(file)) {
			try (InputStream in = Files.newInputStream(file)) {
				properties.load(in);
			} catch (IOException | RuntimeException x) {
				logger.warn("Cannot read registry file {}: {}", file, x.getMessage());
			}
		}
		return properties;
	}
}
