/*
 * Starts explorer.exe through the WScriptShell executor with a path or URL string as its argument.
 * Any Throwable from the launch is wrapped in BrowserExploreException. The Path overload converts
 * its argument to an absolute string first.
 */
package co.melnoria.plantview.local.components.browser.windows;

import co.melnoria.components.sysprocess.wscript.WScriptShell;
import co.melnoria.plantview.local.components.browser.exceptions.BrowserExploreException;

import java.nio.file.Path;

public class WindowsExplorer {
	static final String WINDOWS_EXPLORER_EXE = "explorer.exe";
	public static void open(Path path) throws BrowserExploreException {
		// A relative Path is resolved against the current working directory before it is passed
		// on.
		open(path.toAbsolutePath().toString());
	}
	public static void open(String path) throws BrowserExploreException {
		Throwable error = null;
		try {
			WScriptShell.executor(WINDOWS_EXPLORER_EXE).run(path);
		} catch (Throwable t) {
			error = t;
		} finally {
			if (error != null) {
				throw new BrowserExploreException(error);
			}
		}
	}
}
