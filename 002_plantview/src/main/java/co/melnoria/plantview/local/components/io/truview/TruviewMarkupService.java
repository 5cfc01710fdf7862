/*
 * Writes and deletes one XML markup file per scan id in a folder that can be set by a system
 * property, and checks each id before it becomes a file name.
 */
package co.melnoria.plantview.local.components.io.truview;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;

import org.springframework.stereotype.Service;

/**
 * Markup files the TruView viewer reads: {@code <markup folder>/<scan uuid>.xml}. The folder is the
 * system property {@code viinplan.truview.markup.path}, default {@code <user home>/TruView/Markup}.
 */
@Service
public class TruviewMarkupService {

	public static final String MARKUP_PATH_PROPERTY = "viinplan.truview.markup.path";

	public Path markupFolder() {
		String folder = System.getProperty(MARKUP_PATH_PROPERTY);
		// The property is read on every call, so a change takes effect at once; a blank value uses
		// the default.
		return folder == null || folder.trim().isEmpty()
				? Paths.get(System.getProperty("user.home"), "TruView", "Markup")
				: Paths.get(folder.trim());
	}

	public Path saveMarkupXml(String uuid, String xml) throws IOException {
		Path file = markupFile(uuid);
		// The folder is created on the first save.
		Files.createDirectories(file.getParent());
		Files.write(file, xml.getBytes(StandardCharsets.UTF_8));
		return file;
	}

	public boolean deleteMarkupXml(String uuid) throws IOException {
		return Files.deleteIfExists(markupFile(uuid));
	}

	private Path markupFile(String uuid) throws IOException {
		// Only letters, digits and _ . { } - are allowed and ".." is refused, so the id cannot
		// reach outside the markup folder; e.g. "{1a-2b}" passes and "../x" does not.
		if (uuid == null || uuid.isEmpty() || !uuid.matches("[A-Za-z0-9_.{}-]+") || uuid.contains("..")) {
			throw new IOException("Invalid markup id '" + uuid + "'");
		}
		return markupFolder().resolve(uuid + ".xml");
	}
}
