/*
 * Holds SFTP settings and, for each use, opens a new password-authenticated JSch session with one
 * SFTP channel, which the caller closes with close(). folder() joins the root folder and a
 * relative path. toIOException turns an SftpException into an IOException, keeping missing paths
 * apart as StorageFileNotFoundException.
 */
package co.melnoria.storage.components.sftp;

import co.melnoria.storage.components.StorageManager;
import co.melnoria.storage.components.exceptions.StorageFileNotFoundException;
import co.melnoria.storage.domain.SFTPSettings;
import co.melnoria.storage.domain.Storage;

import java.io.IOException;
import java.util.Properties;

import com.jcraft.jsch.ChannelSftp;
import com.jcraft.jsch.JSch;
import com.jcraft.jsch.JSchException;
import com.jcraft.jsch.Session;
import com.jcraft.jsch.SftpException;

public class SFTPStorageManager implements StorageManager {

	private static final int TIMEOUT_MILLIS = 30000;
	private static final int DEFAULT_PORT = 22;

	private final Storage storage;
	private final SFTPSettings settings;

	public SFTPStorageManager(Storage storage, SFTPSettings settings) {
		this.storage = storage;
		this.settings = settings;
	}

	public Storage getStorage() {
		return storage;
	}

	@Override
	public String identifier() {
		return "sftp://" + settings.getUsername() + "@" + settings.getHost() + ":" + port() + "/" + (settings.getRootFolder() == null ? "" : settings.getRootFolder());
	}

	@Override
	public void testConnection() throws IOException {
		ChannelSftp channel = connect();
		try {
			String root = folder(null);
			// An empty root is the login directory and is not checked; otherwise stat fails when
			// the root is missing.
			if (!root.isEmpty()) {
				try {
					channel.stat(root);
				} catch (SftpException e) {
					throw toIOException(root, e);
				}
			}
		} finally {
			close(channel);
		}
	}

	/**
	 * An open SFTP channel on a new signed-in session; close it with close(channel).
	 */
	public ChannelSftp connect() throws IOException {
		Session session = null;
		try {
			session = new JSch().getSession(settings.getUsername(), settings.getHost(), port());
			session.setPassword(settings.getPassword());
			Properties config = new Properties();
			config.put("StrictHostKeyChecking", "no");
			config.put("PreferredAuthentications", "password,keyboard-interactive");
			session.setConfig(config);
			// The session timeout bounds socket reads, and the same 30 seconds also bound the
			// session and channel connects.
			session.setTimeout(TIMEOUT_MILLIS);
			session.connect(TIMEOUT_MILLIS);
			ChannelSftp channel = (ChannelSftp) session.openChannel("sftp");
			channel.connect(TIMEOUT_MILLIS);
			return channel;
		} catch (JSchException e) {
			// A session that was created but failed to connect, or whose channel failed, is
			// disconnected, so no connection outlives the failed call.
			if (session != null) {
				session.disconnect();
			}
			throw new IOException("SFTP connection to " + settings.getHost() + " failed: " + e.getMessage(), e);
		}
	}

	public String folder(String relative) {
		String root = settings.getRootFolder() == null ? "" : settings.getRootFolder();
		if (relative == null || relative.isEmpty()) {
			return root;
		}
		// Root "data" or "data/" with "p1" gives "data/p1"; an empty root gives the relative path
		// unchanged.
		return root.isEmpty() ? relative : (root.endsWith("/") ? root : root + "/") + relative;
	}

	public static void close(ChannelSftp channel) {
		// The channel is closed before its session. A failure to reach the session is ignored, so
		// close stays quiet in finally blocks.
		channel.disconnect();
		try {
			channel.getSession().disconnect();
		} catch (JSchException ignored) {
		}
	}

	public static IOException toIOException(String path, SftpException e) {
		if (e.id == ChannelSftp.SSH_FX_NO_SUCH_FILE) {
			return new StorageFileNotFoundException(path);
		}
		return new IOException("SFTP " + path + ": " + e.getMessage(), e);
	}

	private int port() {
		// A port of zero or less falls back to 22.
		return settings.getPort() > 0 ? settings.getPort() : DEFAULT_PORT;
	}
}
