package co.melnoria.storage.components;

import java.io.IOException;

/**
 * Access to a company storage server.
 */
public interface StorageManager {

	/**
	 * Text naming the server and account, for logs.
	 */
	String identifier();

	/**
	 * Connects and signs in; throws when the server can't be reached, refuses the login or lacks
	 * the root folder.
	 */
	void testConnection() throws IOException;
}
