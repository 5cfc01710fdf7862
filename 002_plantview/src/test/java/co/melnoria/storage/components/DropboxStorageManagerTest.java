/*
 * Runs the connection check and the shared upload/list/download round trip through the Dropbox SDK
 * against DropboxStub, which serves a temp folder on the loopback address. Each test starts its
 * own stub on a free port and stops it afterwards. manager points the SDK at that stub through
 * apiHost and the http scheme. The stub accepts exactly one token.
 */
package co.melnoria.storage.components;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import co.melnoria.plantview.stub.dropbox.DropboxStub;
import co.melnoria.storage.components.dropbox.DropboxProjectStorageManager;
import co.melnoria.storage.components.dropbox.DropboxStorageManager;
import co.melnoria.storage.domain.DropboxSettings;
import co.melnoria.storage.domain.Storage;
import co.melnoria.storage.domain.StorageProject;

import com.dropbox.core.InvalidAccessTokenException;

import java.io.IOException;
import java.nio.file.Files;
import java.util.Arrays;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

/**
 * Dropbox managers through the Dropbox SDK against the Dropbox stand-in (stubs/dropbox) on 127.0.0.1 over a
 * temp folder.
 */
public class DropboxStorageManagerTest extends StorageManagerTestSupport {

	private DropboxStub stub;
	private int port;

	@Before
	public void start() throws Exception {
		home = tmp.newFolder("dropbox").toPath();
		stub = new DropboxStub(home, "good-token");
		// Port 0 lets the stub pick a free port; start returns it for manager to use.
		port = stub.start(0);
	}

	@After
	public void stop() {
		stub.stop();
	}

	/**
	 * The root folder /data maps to home/data on the stub's disk.
	 */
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
			// home/data does not exist yet, so the check must fail before it is created below.
			fail("missing root folder must fail");
		} catch (IOException expected) {
		}
		Files.createDirectories(home.resolve("data"));
		manager("good-token").testConnection();
		try {
			manager("bad-token").testConnection();
			fail("refused token must fail");
		} catch (IOException expected) {
			// A refused token surfaces as an IOException whose cause is the SDK's
			// InvalidAccessTokenException.
			assertTrue(String.valueOf(expected.getCause()), expected.getCause() instanceof InvalidAccessTokenException);
		}
	}

	@Test
	public void uploadListDownloadRoundTrip() throws Exception {
		Files.createDirectories(home.resolve("data"));
		byte[] content = new byte[200_000];
		Arrays.fill(content, (byte) 7);
		// Marking the first byte makes a shifted or truncated copy fail the byte compare.
		content[0] = 1;
		ProjectStorageManager psm = uploadListDownload(content);
		// An unfiltered listing returns 2 entries: scan.e57 and the sub folder that the round trip
		// created.
		assertEquals(2, psm.listProjectFileFiltered(e -> true).size());
	}

	@Override
	protected ProjectStorageManager projectStorageManager(StorageProject project) {
		return new DropboxProjectStorageManager(project, manager("good-token"));
	}
}
