/*
 * Holds FTP settings and opens signed-in FTPClient connections for the project managers; each
 * connection is used once and closed with close(). folder() joins the root folder and a relative
 * path, and testConnection uses it to check that the root exists.
 */
package co.melnoria.storage.components.ftp;

import co.melnoria.storage.components.StorageManager;
import co.melnoria.storage.components.exceptions.StorageFileNotFoundException;
import co.melnoria.storage.domain.FTPSettings;
import co.melnoria.storage.domain.Storage;

import java.io.IOException;

import org.apache.commons.net.ftp.FTP;
import org.apache.commons.net.ftp.FTPClient;
import org.apache.commons.net.ftp.FTPReply;

public class FTPStorageManager implements StorageManager {

	private static final int TIMEOUT_MILLIS = 30000;

	private final Storage storage;
	private final FTPSettings settings;

	public FTPStorageManager(Storage storage, FTPSettings settings) {
		this.storage = storage;
		this.settings = settings;
	}

	public Storage getStorage() {
		return storage;
	}

	@Override
	public String identifier() {
		return "ftp://" + settings.getUsername() + "@" + settings.getHost() + ":" + port() + "/" + nullToEmpty(settings.getRootFolder());
	}

	@Override
	public void testConnection() throws IOException {
		FTPClient client = connect();
		try {
			String root = folder(null);
			// An empty root means the login directory, which needs no check.
			if (!root.isEmpty() && !client.changeWorkingDirectory(root)) {
				throw new StorageFileNotFoundException("FTP root folder not found: " + root);
			}
		} finally {
			close(client);
		}
	}

	/**
	 * A signed-in client in passive binary mode; the caller closes it.
	 */
	public FTPClient connect() throws IOException {
		FTPClient client = new FTPClient();
		// The control encoding is set before connect, so commands, file names included, are sent
		// as UTF-8.
		client.setControlEncoding("UTF-8");
		client.setConnectTimeout(TIMEOUT_MILLIS);
		client.setDefaultTimeout(TIMEOUT_MILLIS);
		try {
			client.connect(settings.getHost(), port());
			if (!FTPReply.isPositiveCompletion(client.getReplyCode())) {
				throw new IOException("FTP server " + settings.getHost() + " refused the connection: " + client.getReplyString());
			}
			if (!client.login(settings.getUsername(), settings.getPassword())) {
				throw new IOException("FTP login refused for user " + settings.getUsername() + ": " + client.getReplyString());
			}
			// Passive mode has the client open the data connections, and binary type keeps file
			// bytes free of ASCII line-ending conversion.
			client.enterLocalPassiveMode();
			client.setFileType(FTP.BINARY_FILE_TYPE);
			return client;
		} catch (IOException e) {
			close(client);
			throw e;
		}
	}

	/**
	 * Folder path on the server: root folder, then the given relative folder.
	 */
	public String folder(String relative) {
		String root = nullToEmpty(settings.getRootFolder());
		// Root "data" with "p1" gives "data/p1", and so does root "data/". An empty root gives
		// "p1", and a null or empty relative path gives the root alone.
		if (relative == null || relative.isEmpty()) {
			return root;
		}
		return root.isEmpty() ? relative : (root.endsWith("/") ? root : root + "/") + relative;
	}

	public static void close(FTPClient client) {
		// Errors from logout and disconnect are dropped, so calling close in a finally block never
		// hides an exception already in flight.
		if (client.isConnected()) {
			try {
				client.logout();
			} catch (IOException ignored) {
			}
			try {
				client.disconnect();
			} catch (IOException ignored) {
			}
		}
	}

	private int port() {
		// A port of zero or less falls back to the standard FTP port 21.
		return settings.getPort() > 0 ? settings.getPort() : FTP.DEFAULT_PORT;
	}

	private static String nullToEmpty(String s) {
		return s == null ? "" : s;
	}
}
