/*
 * Contract for an embedded web server's lifecycle, port and application URL, always serving under
 * the fixed context path /app.
 */
package co.melnoria.plantview.local.boot.embedserver;

public interface ServerEmbedded {

	final static String CONTEXT_NAME = "app";

	final static String CONTEXT_PATH = "/".concat(CONTEXT_NAME);

	int getPort();

	void startServer();

	void serve();

	void stopServer();

	boolean isRunning();

	boolean isRunningExternal();

	String applicationURL();

	String readApplicationURL();

	String startupErrorMessage();

	void registerShutdownHook();

}
