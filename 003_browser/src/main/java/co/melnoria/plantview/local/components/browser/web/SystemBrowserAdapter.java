/*
 * Opens the URL through WindowsExplorer, passing it to explorer.exe as its only argument.
 */
package co.melnoria.plantview.local.components.browser.web;

import co.melnoria.plantview.local.components.browser.windows.WindowsExplorer;

public class SystemBrowserAdapter implements BrowserAdapter {
	@Override
	public void explore(String url) {
		WindowsExplorer.open(url);
	}
}
