package co.melnoria.storage.components;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import co.melnoria.plantview.stub.dropbox.DropboxStub;
import co.melnoria.storage.components.dropbox.DropboxProjectStorageManager;
import co.melnoria.storage.components.dropbox.DropboxStorageManager;
import co.melnoria.storage.components.entries.FileEntry;
import co.melnoria.storage.components.exceptions.StorageFileNotFoundException;
import co.melnoria.storage.domain.DropboxSettings;
import co.melnoria.storage.domain.Storage;
import co.melnoria.storage.domain.StorageProject;

import com.dropbox.core.InvalidAccessTokenException;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Arrays;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * Dropbox managers through the Dropbox SDK against the Dropbox stand-in (stubs/dropbox) on 127.0.0.1 over a
 * temp folder.
 */
public class DropboxStorageManagerTest {

	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	private DropboxStub stub;
	private int port;
	private Path home;

	@Before
	public void start() throws Exception {
		home = tmp.newFolder("dropbox").toPath();
		stub = new DropboxStub(home, "good-token");
		port = stub.start(0);
	}

	@After
	public void stop() {
		stub.stop();
	}

	private DropboxStorageManager manager(String token) {
		DropboxSettings settings = new DropboxSettings();
		settings.setAccessToken(token);
		settings.setRootFolder("/data");
		settings.setApiHost("127.0.0.1:" + port);
		settings.setScheme("http");
		return new DropboxStorageManager(new Storage(), settings);
	}

	@Test
	public void testConnectionChecksTokenAndRootFolder() throws Exception {
		try {
			manager("good-token").testConnection();
			fail("missing root folder must fail");
		} catch (IOException expected) {
		}
		Files.createDirectories(home.resolve("data"));
		manager("good-token").testConnection();
		try {
			manager("bad-token").testConnection();
			fail("refused token must fail");
		} catch (IOException expected) {
			assertTrue(String.valueOf(expected.getCause()), expected.getCause() instanceof InvalidAccessTokenException);
		}
	}

	@Test
	public void uploadListDownloadRoundTrip() throws Exception {
		Files.createDirectories(home.resolve("data"));
		StorageProject project = new StorageProject();
		project.setDataPath("p1/files");
		ProjectStorageManager psm = new DropboxProjectStorageManager(project, manager("good-token"));
		try {
			psm.listProjectFileFiltered(e -> true);
			fail("missing project folder must fail");
		} catch (StorageFileNotFoundException expected) {
		}

		byte[] content = new byte[200_000];
		Arrays.fill(content, (byte) 7);
		content[0] = 1;
		Path source = tmp.newFile("scan.e57").toPath();
		Files.write(source, content);
		psm.uploadFile(source, "scan.e57");
		assertArrayEquals(content, Files.readAllBytes(home.resolve("data/p1/files/scan.e57")));

		Files.createDirectories(home.resolve("data/p1/files/sub"));
		List<FileEntry> files = psm.listProjectFileFiltered(FileEntry::isFile);
		assertEquals(1, files.size());
		assertEquals("scan.e57", files.get(0).getName());
		assertEquals(content.length, files.get(0).getSize());
		assertEquals(2, psm.listProjectFileFiltered(e -> true).size());

		Path target = tmp.getRoot().toPath().resolve("back.e57");
		psm.downloadFile("scan.e57", target);
		assertArrayEquals(content, Files.readAllBytes(target));
		try {
			psm.downloadFile("missing.e57", target);
			fail("missing file must fail");
		} catch (StorageFileNotFoundException expected) {
		}
	}
}
