/*
 * Runs the connection check and the shared round trip against an Apache FtpServer bound to
 * 127.0.0.1. The server serves a temp home folder to one user with write permission. Each test
 * starts a server on a fresh port and stops it afterwards. manager builds an FTPStorageManager for
 * that user with the given password and root folder /data, which is home/data on disk.
 */
package co.melnoria.storage.components;

import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import co.melnoria.storage.components.exceptions.StorageFileNotFoundException;
import co.melnoria.storage.components.ftp.FTPProjectStorageManager;
import co.melnoria.storage.components.ftp.FTPStorageManager;
import co.melnoria.storage.domain.FTPSettings;
import co.melnoria.storage.domain.Storage;
import co.melnoria.storage.domain.StorageProject;

import java.io.IOException;
import java.net.ServerSocket;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.Collections;

import org.apache.ftpserver.FtpServer;
import org.apache.ftpserver.FtpServerFactory;
import org.apache.ftpserver.listener.ListenerFactory;
import org.apache.ftpserver.usermanager.impl.BaseUser;
import org.apache.ftpserver.usermanager.impl.WritePermission;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;

/**
 * FTP managers against Apache FtpServer on 127.0.0.1 over a temp folder.
 */
public class FTPStorageManagerTest extends StorageManagerTestSupport {

	private FtpServer server;
	private int port;

	@Before
	public void start() throws Exception {
		home = tmp.newFolder("home").toPath();
		// The listener needs a concrete port, so a free one is found by binding port 0 and closing
		// the socket.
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
		// The user's FTP root is the temp folder, so /data resolves to home/data.
		user.setHomeDirectory(home.toString());
		// Without write permission, uploads to the user's home would be refused.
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
			// A missing root folder raises StorageFileNotFoundException specifically, not just an
			// IOException.
			fail("missing root folder must fail");
		} catch (StorageFileNotFoundException expected) {
		}
		Files.createDirectories(home.resolve("data"));
		manager("secret").testConnection();
		try {
			manager("wrong").testConnection();
			fail("refused login must fail");
		} catch (IOException expected) {
			// A wrong password raises an IOException whose message mentions login.
			assertTrue(expected.getMessage().contains("login"));
		}
	}

	@Test
	public void uploadListDownloadRoundTrip() throws Exception {
		// The root folder must exist before the round trip; only p1/files below it is left to the
		// upload.
		Files.createDirectories(home.resolve("data"));
		byte[] content = new byte[200_000];
		Arrays.fill(content, (byte) 7);
		content[0] = 1;
		uploadListDownload(content);
	}

	@Override
	protected ProjectStorageManager projectStorageManager(StorageProject project) {
		return new FTPProjectStorageManager(project, manager("secret"));
	}
}
