/*
 * A plain holder that SFTPStorageManager reads to open sessions and build folder paths.
 */
package co.melnoria.storage.domain;

/**
 * Connection settings of a company SFTP storage; folders are relative to rootFolder.
 */
public class SFTPSettings {

	private String host;
	/**
	 * Zero or less means the default port 22.
	 */
	private int port;
	private String username;
	private String password;
	/**
	 * Null counts as empty, which means the login directory, and no root check is made.
	 */
	private String rootFolder;

	public String getHost() {
		return host;
	}

	public void setHost(String host) {
		this.host = host;
	}

	public int getPort() {
		return port;
	}

	public void setPort(int port) {
		this.port = port;
	}

	public String getUsername() {
		return username;
	}

	public void setUsername(String username) {
		this.username = username;
	}

	public String getPassword() {
		return password;
	}

	public void setPassword(String password) {
		this.password = password;
	}

	public String getRootFolder() {
		return rootFolder;
	}

	public void setRootFolder(String rootFolder) {
		this.rootFolder = rootFolder;
	}
}
