/*
 * Strategy for opening a URL, with each implementation starting an external program.
 */
package co.melnoria.plantview.local.components.browser.web;

public interface BrowserAdapter {
	void explore(String url);
}
