/*
 * Starts iexplore.exe through the WScriptShell executor with the URL as its argument. Any
 * Throwable raised while launching, Errors included, is rethrown wrapped in
 * BrowserExploreException.
 */
package co.melnoria.plantview.local.components.browser.windows;

import co.melnoria.components.sysprocess.wscript.WScriptShell;
import co.melnoria.plantview.local.components.browser.exceptions.BrowserExploreException;

public class InternetExplorer {
	static final String IE_BROWSER_EXE = "iexplore.exe";
	public static void open(String url) throws BrowserExploreException {
		Throwable error = null;
		try {
			WScriptShell.executor(IE_BROWSER_EXE).run(url);
		} catch (Throwable t) {
			error = t;
		} finally {
			if (error != null) {
				throw new BrowserExploreException(error);
			}
		}
	}
}
