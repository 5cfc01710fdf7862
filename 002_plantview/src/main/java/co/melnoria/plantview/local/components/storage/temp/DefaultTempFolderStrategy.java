/*
 * Resolves the storage temp folder from a system property, with java.io.tmpdir as the fallback. It
 * creates the folder and caches the path for later getFolderPath calls.
 */
package co.melnoria.plantview.local.components.storage.temp;

import java.io.IOException;
import java.io.UncheckedIOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;

/**
 * Folder "storage" under system property viinplan.foldertemp (set by the launcher), else under
 * java.io.tmpdir.
 */
public class DefaultTempFolderStrategy implements TempFolderStrategy {

	public static final String FOLDER_TEMP = "viinplan.foldertemp";

	private Path folderPath;

	@Override
	public Path resolveFolderPath() {
		String base = System.getProperty(FOLDER_TEMP);
		// A blank value counts as unset, so a property made only of spaces also falls back to
		// java.io.tmpdir.
		if (base == null || base.trim().isEmpty()) {
			base = System.getProperty("java.io.tmpdir");
		}
		// The path is made absolute and normalized, so relative bases and "." or ".." parts
		// resolve to one fixed path.
		Path path = Paths.get(base).resolve("storage").toAbsolutePath().normalize();
		try {
			// Creates any missing parents and does nothing when the folder already exists; an
			// IOException is rethrown unchecked.
			Files.createDirectories(path);
		} catch (IOException e) {
			throw new UncheckedIOException(e);
		}
		folderPath = path;
		return path;
	}

	@Override
	public Path getFolderPath() {
		// If resolveFolderPath has not run yet, the first call here resolves the folder, creates
		// it and caches it.
		return folderPath != null ? folderPath : resolveFolderPath();
	}
}
