package co.melnoria.storage.components;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import co.melnoria.storage.components.entries.FileEntry;
import co.melnoria.storage.components.exceptions.StorageFileNotFoundException;
import co.melnoria.storage.components.ftp.FTPProjectStorageManager;
import co.melnoria.storage.components.ftp.FTPStorageManager;
import co.melnoria.storage.domain.FTPSettings;
import co.melnoria.storage.domain.Storage;
import co.melnoria.storage.domain.StorageProject;

import java.io.IOException;
import java.net.ServerSocket;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import org.apache.ftpserver.FtpServer;
import org.apache.ftpserver.FtpServerFactory;
import org.apache.ftpserver.listener.ListenerFactory;
import org.apache.ftpserver.usermanager.impl.BaseUser;
import org.apache.ftpserver.usermanager.impl.WritePermission;
import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * FTP managers against Apache FtpServer on 127.0.0.1 over a temp folder.
 */
public class FTPStorageManagerTest {

	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	private FtpServer server;
	private int port;
	private Path home;

	@Before
	public void start() throws Exception {
		home = tmp.newFolder("home").toPath();
		try (ServerSocket s = new ServerSocket(0)) {
			port = s.getLocalPort();
		}
		FtpServerFactory factory = new FtpServerFactory();
		ListenerFactory listener = new ListenerFactory();
		listener.setServerAddress("127.0.0.1");
		listener.setPort(port);
		factory.addListener("default", listener.createListener());
		BaseUser user = new BaseUser();
		user.setName("company");
		user.setPassword("secret");
		user.setHomeDirectory(home.toString());
		user.setAuthorities(Collections.singletonList(new WritePermission()));
		factory.getUserManager().save(user);
		server = factory.createServer();
		server.start();
	}

	@After
	public void stop() {
		server.stop();
	}

	private FTPStorageManager manager(String password) {
		FTPSettings settings = new FTPSettings();
		settings.setHost("127.0.0.1");
		settings.setPort(port);
		settings.setUsername("company");
		settings.setPassword(password);
		settings.setRootFolder("/data");
		return new FTPStorageManager(new Storage(), settings);
	}

	@Test
	public void testConnectionChecksLoginAndRootFolder() throws Exception {
		try {
			manager("secret").testConnection();
			fail("missing root folder must fail");
		} catch (StorageFileNotFoundException expected) {
		}
		Files.createDirectories(home.resolve("data"));
		manager("secret").testConnection();
		try {
			manager("wrong").testConnection();
			fail("refused login must fail");
		} catch (IOException expected) {
			assertTrue(expected.getMessage().contains("login"));
		}
	}

	@Test
	public void uploadListDownloadRoundTrip() throws Exception {
		Files.createDirectories(home.resolve("data"));
		StorageProject project = new StorageProject();
		project.setDataPath("p1/files");
		ProjectStorageManager psm = new FTPProjectStorageManager(project, manager("secret"));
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
