/*
 * Chooses a browser adapter once, after Spring has set the bean's properties, and forwards every
 * explore call to it. If the browser.path system property names an executable file, a
 * CustomizedBrowserAdapter gets its absolute path. Otherwise, or when the path cannot be parsed,
 * the system default adapter is used.
 */
package co.melnoria.plantview.local.components.browser.web;

import java.nio.file.Files;
import java.nio.file.InvalidPathException;
import java.nio.file.Path;
import java.nio.file.Paths;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.InitializingBean;
import org.springframework.util.StringUtils;

public class AppBrowserService implements InitializingBean {

	protected static final Logger logger = LoggerFactory.getLogger(AppBrowserService.class);

	public static final String CONFIG_BROWSER_PATH = "browser.path";
	
	private BrowserAdapter adapter;

	/**
	 * Needs afterPropertiesSet to have run first, since adapter stays null until then.
	 */
	public void explore(String url) {
		adapter.explore(url);
	}

	@Override
	public void afterPropertiesSet() throws Exception {
		String overrideBrowserPath = System.getProperty(CONFIG_BROWSER_PATH);
		if (StringUtils.hasText(overrideBrowserPath)) {
			try {
				Path overrideBrowserExe = Paths.get(overrideBrowserPath);
				// A path that parses but is not executable falls through to the system adapter
				// and, unlike an unparsable path, logs no warning.
				if (Files.isExecutable(overrideBrowserExe)) {
					adapter = new CustomizedBrowserAdapter(overrideBrowserExe.toAbsolutePath().toString());
					logger.info("User defined web browser '{}'", overrideBrowserExe.toAbsolutePath().toString());
					return;
				}
			} catch (InvalidPathException x) {
				logger.warn("Invalid user defined web browser path '{}'", overrideBrowserPath.toString());
			}
		}
		adapter = new SystemBrowserAdapter();
		logger.info("System default web browser set");
	}

}
