package co.melnoria.storage.components;

import co.melnoria.storage.components.entries.FileEntry;

import java.io.IOException;
import java.nio.file.Path;
import java.util.List;
import java.util.function.Predicate;

/**
 * The files of one project in its folder on the storage server; files are named by
 * StorageElement.getName().
 */
public interface ProjectStorageManager {

	/**
	 * Entries of the project folder accepted by the filter; StorageFileNotFoundException when the
	 * folder does not exist.
	 */
	List<FileEntry> listProjectFileFiltered(Predicate<FileEntry> filter) throws IOException;

	/**
	 * Stores the local file under name in the project folder (created when missing), replacing it.
	 */
	void uploadFile(Path source, String name) throws IOException;

	/**
	 * Copies file name of the project folder to target; StorageFileNotFoundException when missing.
	 */
	void downloadFile(String name, Path target) throws IOException;
}
