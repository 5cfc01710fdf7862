/*
 * Paths go through FileEntryFactory, so each entry is absolute and normalised before it is sorted
 * or returned.
 */
package co.melnoria.components.io.explorer;

import java.io.IOException;
import java.nio.file.DirectoryStream;
import java.nio.file.FileSystems;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;

/**
 * Lists the sub-folders of a folder, or the file system roots for a null folder.
 */
public class FileEntryExplorer {

	public List<FileEntry> exploreOnlyDir(Path dir) throws ExplorationException {
		List<FileEntry> entries = new ArrayList<>();
		if (dir == null) {
			for (Path root : FileSystems.getDefault().getRootDirectories()) {
				entries.add(FileEntryFactory.buildForPath(root));
			}
			// The roots are returned in the order the file system lists them, without sorting.
			return entries;
		}
		if (!Files.isDirectory(dir)) {
			throw new ExplorationException("Not a directory: " + dir);
		}
		// The filter keeps only directories and follows symbolic links, so a link to a folder is
		// listed too.
		try (DirectoryStream<Path> stream = Files.newDirectoryStream(dir, Files::isDirectory)) {
			for (Path child : stream) {
				entries.add(FileEntryFactory.buildForPath(child));
			}
		} catch (IOException | SecurityException e) {
			throw new ExplorationException("Cannot read directory: " + dir, e);
		}
		// Case-insensitive order puts "alpha" before "Beta".
		entries.sort(Comparator.comparing(FileEntry::getName, String.CASE_INSENSITIVE_ORDER));
		return entries;
	}
}
