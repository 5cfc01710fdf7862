package co.melnoria.storage.components;

import static org.junit.Assert.fail;

import co.melnoria.storage.components.exceptions.StorageFileNotFoundException;
import co.melnoria.storage.components.sftp.SFTPProjectStorageManager;
import co.melnoria.storage.components.sftp.SFTPStorageManager;
import co.melnoria.storage.domain.SFTPSettings;
import co.melnoria.storage.domain.Storage;
import co.melnoria.storage.domain.StorageProject;

import java.io.IOException;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import org.apache.sshd.common.NamedFactory;
import org.apache.sshd.common.file.virtualfs.VirtualFileSystemFactory;
import org.apache.sshd.common.signature.BuiltinSignatures;
import org.apache.sshd.common.signature.Signature;
import org.apache.sshd.server.SshServer;
import org.apache.sshd.server.keyprovider.SimpleGeneratorHostKeyProvider;
import org.apache.sshd.sftp.server.SftpSubsystemFactory;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;

/**
 * SFTP managers against Apache MINA SSHD on 127.0.0.1 over a temp folder.
 */
public class SFTPStorageManagerTest extends StorageManagerTestSupport {

	private SshServer server;

	@Before
	public void start() throws Exception {
		home = tmp.newFolder("home").toPath();
		server = SshServer.setUpDefaultServer();
		server.setHost("127.0.0.1");
		// Port 0 lets the server pick a free port, which manager reads back through getPort.
		server.setPort(0);
		// The host key is generated once and kept in host.ser under the temp root.
		SimpleGeneratorHostKeyProvider keys = new SimpleGeneratorHostKeyProvider(tmp.getRoot().toPath().resolve("host.ser"));
		keys.setAlgorithm("RSA");
		server.setKeyPairProvider(keys);
		// jsch 0.1.55 signs host keys with ssh-rsa only
		server.setSignatureFactories(List.<NamedFactory<Signature>>of(BuiltinSignatures.rsaSHA512, BuiltinSignatures.rsaSHA256, BuiltinSignatures.rsa));
		// Only the user "company" with the expected password logs in; any other pair is refused.
		server.setPasswordAuthenticator((user, password, session) -> "company".equals(user) && "secret".equals(password));
		server.setSubsystemFactories(Collections.singletonList(new SftpSubsystemFactory()));
		// Every session sees home as its file system root, so /data is home/data on disk.
		server.setFileSystemFactory(new VirtualFileSystemFactory(home));
		server.start();
	}

	@After
	public void stop() throws IOException {
		// Passing true stops the server immediately without waiting for open sessions to close.
		server.stop(true);
	}

	private SFTPStorageManager manager(String password) {
		SFTPSettings settings = new SFTPSettings();
		settings.setHost("127.0.0.1");
		settings.setPort(server.getPort());
		settings.setUsername("company");
		settings.setPassword(password);
		settings.setRootFolder("/data");
		return new SFTPStorageManager(new Storage(), settings);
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
			// A refused login only needs to surface as some IOException; the message is not
			// checked.
			fail("refused login must fail");
		} catch (IOException expected) {
		}
	}

	@Test
	public void uploadListDownloadRoundTrip() throws Exception {
		// Unlike the FTP and Dropbox tests, home/data is not created here. The round trip
		// therefore expects the upload to create /data as well as p1/files.
		byte[] content = new byte[300_000];
		Arrays.fill(content, (byte) 3);
		// Marking the second byte makes a shifted or truncated copy fail the byte compare.
		content[1] = 9;
		uploadListDownload(content);
	}

	@Override
	protected ProjectStorageManager projectStorageManager(StorageProject project) {
		return new SFTPProjectStorageManager(project, manager("secret"));
	}
}
