/*
 * Builds one DbxClientV2 from DropboxSettings and gives it, together with folder-path building, to
 * the project managers. The constructor uses either the SDK's default hosts or custom ones from
 * apiHost and contentHost. When scheme is "http", it installs PlainHttpRequestor, so requests go
 * out over plain http to the configured ports. testConnection and identifier both work on the root
 * folder that folder(null) returns.
 */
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
			config.withHttpRequestor(new PlainHttpRequestor(settings.getApiHost(), settings.getContentHost()));
		}
		// With custom hosts, the content host falls back to the api host when empty, and the api
		// host also fills the web and notify roles. Ports are cut off here because the SDK's URIs
		// take a host name only; PlainHttpRequestor puts them back.
		if (settings.getApiHost() != null && !settings.getApiHost().isEmpty()) {
			String content = settings.getContentHost() == null || settings.getContentHost().isEmpty() ? settings.getApiHost() : settings.getContentHost();
			String api = PlainHttpRequestor.name(settings.getApiHost());
			DbxHost host = new DbxHost(api, PlainHttpRequestor.name(content), api, api);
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
			// Listing the root folder shows in one call that the token is accepted and that the
			// folder exists; any SDK failure becomes an IOException.
			client.files().listFolder(folder(null));
		} catch (DbxException e) {
			throw new IOException("Dropbox connection failed: " + e.getMessage(), e);
		}
	}

	/**
	 * Dropbox path ("" for the root, else starting with "/") of a folder relative to the root folder.
	 */
	public String folder(String relative) {
		// Segments are split on "/" and empty ones dropped. So root "a//b/" with relative "/c"
		// gives "/a/b/c", and both null give "".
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
	 * Sends the SDK's https requests over plain http (for a local stand-in server), giving back the
	 * port of a host[:port] setting (the SDK's URIs take a host name only).
	 */
	static class PlainHttpRequestor extends HttpRequestor {

		private final HttpRequestor delegate = StandardHttpRequestor.INSTANCE;
		private final String[] hosts;

		PlainHttpRequestor(String... hosts) {
			this.hosts = hosts;
		}

		static String name(String host) {
			return host.indexOf(':') < 0 ? host : host.substring(0, host.indexOf(':'));
		}

		private String plain(String url) {
			if (!url.startsWith("https://")) {
				return url;
			}
			String rest = url.substring("https://".length());
			for (String host : hosts) {
				if (host != null && !host.isEmpty() && rest.startsWith(name(host) + "/")) {
					return "http://" + host + rest.substring(name(host).length());
				}
			}
			return "http://" + rest;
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
