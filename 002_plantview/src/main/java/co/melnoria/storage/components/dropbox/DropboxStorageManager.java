package co.melnoria.storage.components.dropbox;

import co.melnoria.storage.components.StorageManager;
import co.melnoria.storage.domain.DropboxSettings;
import co.melnoria.storage.domain.Storage;

import java.io.IOException;

import com.dropbox.core.DbxException;
import com.dropbox.core.DbxHost;
import com.dropbox.core.DbxRequestConfig;
import com.dropbox.core.http.HttpRequestor;
import com.dropbox.core.http.StandardHttpRequestor;
import com.dropbox.core.v2.DbxClientV2;

public class DropboxStorageManager implements StorageManager {

	private static final String CLIENT_IDENTIFIER = "plantview-storage";

	private final Storage storage;
	private final DropboxSettings settings;
	private final DbxClientV2 client;

	public DropboxStorageManager(Storage storage, DropboxSettings settings) {
		this.storage = storage;
		this.settings = settings;
		DbxRequestConfig.Builder config = DbxRequestConfig.newBuilder(CLIENT_IDENTIFIER);
		if ("http".equalsIgnoreCase(settings.getScheme())) {
			config.withHttpRequestor(new PlainHttpRequestor());
		}
		if (settings.getApiHost() != null && !settings.getApiHost().isEmpty()) {
			String content = settings.getContentHost() == null || settings.getContentHost().isEmpty() ? settings.getApiHost() : settings.getContentHost();
			DbxHost host = new DbxHost(settings.getApiHost(), content, settings.getApiHost(), settings.getApiHost());
			this.client = new DbxClientV2(config.build(), settings.getAccessToken(), host);
		} else {
			this.client = new DbxClientV2(config.build(), settings.getAccessToken());
		}
	}

	public Storage getStorage() {
		return storage;
	}

	public DbxClientV2 client() {
		return client;
	}

	@Override
	public String identifier() {
		return "dropbox:" + (settings.getApiHost() == null ? "" : settings.getApiHost()) + folder(null);
	}

	@Override
	public void testConnection() throws IOException {
		try {
			client.files().listFolder(folder(null));
		} catch (DbxException e) {
			throw new IOException("Dropbox connection failed: " + e.getMessage(), e);
		}
	}

	/**
	 * Dropbox path ("" for the root, else starting with "/") of a folder relative to the root folder.
	 */
	public String folder(String relative) {
		StringBuilder path = new StringBuilder();
		for (String part : new String[] { settings.getRootFolder(), relative }) {
			if (part == null) {
				continue;
			}
			for (String p : part.split("/")) {
				if (!p.isEmpty()) {
					path.append('/').append(p);
				}
			}
		}
		return path.toString();
	}

	/**
	 * Sends the SDK's https requests over plain http (for a local stand-in server).
	 */
	static class PlainHttpRequestor extends HttpRequestor {

		private final HttpRequestor delegate = StandardHttpRequestor.INSTANCE;

		private static String plain(String url) {
			return url.startsWith("https://") ? "http://" + url.substring("https://".length()) : url;
		}

		@Override
		public HttpRequestor.Response doGet(String url, Iterable<HttpRequestor.Header> headers) throws IOException {
			return delegate.doGet(plain(url), headers);
		}

		@Override
		public HttpRequestor.Uploader startPost(String url, Iterable<HttpRequestor.Header> headers) throws IOException {
			return delegate.startPost(plain(url), headers);
		}

		@Override
		public HttpRequestor.Uploader startPut(String url, Iterable<HttpRequestor.Header> headers) throws IOException {
			return delegate.startPut(plain(url), headers);
		}
	}
}
