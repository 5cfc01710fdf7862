/*
 * Defines the round trip every storage back-end test shares. Subclasses start a server over home
 * in their @Before and return a ProjectStorageManager bound to it. uploadListDownload then drives
 * listing, upload, direct disk checks and download. The TemporaryFolder rule creates and deletes
 * the temp files for each test.
 */
package co.melnoria.storage.components;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;

import co.melnoria.storage.components.entries.FileEntry;
import co.melnoria.storage.components.exceptions.StorageFileNotFoundException;
import co.melnoria.storage.domain.StorageProject;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;

import org.junit.Rule;
import org.junit.rules.TemporaryFolder;

/**
 * The round trip every storage back-end takes: the server's files live under home, its root folder
 * is home/data.
 */
public abstract class StorageManagerTestSupport {

	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	protected Path home;

	/**
	 * Called once per round trip with a project whose data path lies under the manager's root
	 * folder.
	 */
	protected abstract ProjectStorageManager projectStorageManager(StorageProject project);

	/**
	 * Listing the missing folder p1/files fails; content uploaded as scan.e57 lands there, is listed
	 * (beside a sub folder) with its size and comes back by download; a missing file fails.
	 */
	protected ProjectStorageManager uploadListDownload(byte[] content) throws Exception {
		StorageProject project = new StorageProject();
		// The data path is relative to the root /data, so files land in home/data/p1/files.
		project.setDataPath("p1/files");
		ProjectStorageManager psm = projectStorageManager(project);
		try {
			// The project folder does not exist yet. The upload below must create it, which the
			// disk check after it confirms.
			psm.listProjectFileFiltered(e -> true);
			fail("missing project folder must fail");
		} catch (StorageFileNotFoundException expected) {
		}

		Path source = tmp.newFile("scan.e57").toPath();
		Files.write(source, content);
		psm.uploadFile(source, "scan.e57");
		// Reads straight from the server's disk, so the upload is checked without going through
		// the manager.
		assertArrayEquals(content, Files.readAllBytes(home.resolve("data/p1/files/scan.e57")));

		// The sub folder gives the isFile filter an entry to drop, leaving exactly one file.
		Files.createDirectories(home.resolve("data/p1/files/sub"));
		List<FileEntry> files = psm.listProjectFileFiltered(FileEntry::isFile);
		assertEquals(1, files.size());
		assertEquals("scan.e57", files.get(0).getName());
		assertEquals(content.length, files.get(0).getSize());

		Path target = tmp.getRoot().toPath().resolve("back.e57");
		// The download target lies outside home, so the compare cannot read the uploaded file
		// itself.
		psm.downloadFile("scan.e57", target);
		assertArrayEquals(content, Files.readAllBytes(target));
		try {
			// The download of a missing name must raise StorageFileNotFoundException, even though
			// the target file already exists.
			psm.downloadFile("missing.e57", target);
			fail("missing file must fail");
		} catch (StorageFileNotFoundException expected) {
		}
		// Returned so a subclass can run more checks on the same manager.
		return psm;
	}
}
