/*
 * A plain holder that DropboxStorageManager reads when it builds its client; nothing is checked
 * here.
 */
package co.melnoria.storage.domain;

/**
 * Dropbox storage settings. apiHost/contentHost (host[:port]) and scheme, when set, replace the
 * SDK's Dropbox hosts and https, so the managers can talk to a local stand-in server.
 */
public class DropboxSettings {

	private String accessToken;
	private String rootFolder;
	/**
	 * A port in host[:port] is cut off for the SDK's host names and put back by the plain http
	 * requestor; an empty contentHost falls back to apiHost.
	 */
	private String apiHost;
	private String contentHost;
	/**
	 * Only "http", in any letter case, changes the scheme; any other value, or null, keeps https.
	 */
	private String scheme;

	public String getAccessToken() {
		return accessToken;
	}

	public void setAccessToken(String accessToken) {
		this.accessToken = accessToken;
	}

	public String getRootFolder() {
		return rootFolder;
	}

	public void setRootFolder(String rootFolder) {
		this.rootFolder = rootFolder;
	}

	public String getApiHost() {
		return apiHost;
	}

	public void setApiHost(String apiHost) {
		this.apiHost = apiHost;
	}

	public String getContentHost() {
		return contentHost;
	}

	public void setContentHost(String contentHost) {
		this.contentHost = contentHost;
	}

	public String getScheme() {
		return scheme;
	}

	public void setScheme(String scheme) {
		this.scheme = scheme;
	}
}
