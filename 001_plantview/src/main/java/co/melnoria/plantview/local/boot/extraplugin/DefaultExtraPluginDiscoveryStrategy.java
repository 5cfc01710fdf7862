/*
 * Finds jar files in the extra-plugin folder and publishes each one's absolute path as a system
 * property, but only when the injected boot strategy reports a boot. Spring calls
 * afterPropertiesSet after injection, and that triggers registerExtraPlugins. For each listed jar,
 * parse builds an ExtraPlugin from the file name using parseName and parseVersion, register sets
 * its property, and the plugin is added to the list that extraPlugins() returns. The registered
 * flag is set once a pass ends.
 */
package co.melnoria.plantview.local.boot.extraplugin;

import co.melnoria.plantview.local.boot.master.MasterBootStrategy;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.InitializingBean;
import org.springframework.beans.factory.annotation.Autowired;

public class DefaultExtraPluginDiscoveryStrategy implements ExtraPluginDiscoveryStrategy, InitializingBean {

	private static final Logger logger = LoggerFactory.getLogger(DefaultExtraPluginDiscoveryStrategy.class);
	
	@Autowired
	MasterBootStrategy bootStrategy;
	
	/**
	 * Holds every plugin parsed so far and is returned directly by extraPlugins(); it stays empty
	 * until registerExtraPlugins has run.
	 */
	private List<ExtraPlugin> extraPlugins = new ArrayList<>();

	private boolean registered;
	
	@Override
	public List<ExtraPlugin> extraPlugins() {
		return extraPlugins;
	}

	@Override
	public void registerExtraPlugins() {
		if (registered) {
			logger.warn("Plugins already registered");
		}
		
		if (Files.exists(EXTRA_FOLDER_PATH)) {
			
			// Only names ending in ".jar" are kept; listFiles returns null when the path is not a
			// readable directory, which the next check covers.
			File[] extras = EXTRA_FOLDER_PATH.toFile().listFiles((File dir, String name) -> name.endsWith(".jar"));
			
			if (extras != null && extras.length > 0) {
				for (File extra : extras) {
					ExtraPlugin extraPlugin = parse(extra);
					register(extraPlugin);
					extraPlugins.add(extraPlugin);
				}
			}
			
			if (extraPlugins.isEmpty()) {
				logger.info("Plugins found in '" + EXTRA_FOLDER_PATH.toAbsolutePath() + "'");
			}
		}
		else {
			logger.info("Plugins folder not found: '" + EXTRA_FOLDER_PATH.toAbsolutePath() + "'");
		}
		
		registered = true;
	}
	
	protected void register(ExtraPlugin extraPlugin) {
		logger.info(extraPlugin.toString());
		// The key is the plugin's property and the value its absolute jar path, so two jars that
		// parse to the same name leave the path of whichever was registered last.
		System.setProperty(extraPlugin.getProperty(), extraPlugin.getPath().toString());
	}

	protected ExtraPlugin parse(File extra) {
		String fullName = extra.getName();
		String version = parseVersion(fullName);
		String name = parseName(fullName);
		
		ExtraPlugin extraPlugin = new ExtraPlugin();
		extraPlugin.setFullName(fullName);
		extraPlugin.setName(name);
		extraPlugin.setVersion(version);
		extraPlugin.setPath(extra.toPath().toAbsolutePath());
		// For "co.example.viewer-1.2.jar" this gives name "viewer", version "1.2" and key
		// "viinplan.viewer.plugin".
		extraPlugin.setProperty("viinplan." + name + ".plugin");
		
		return extraPlugin;
	}

	/**
	 * The name is the text before the first '-', trimmed to what follows its last '.'; with no '-'
	 * it is the name minus ".jar", so "viewer.jar" gives "viewer".
	 */
	protected String parseName(String fullName) {
		int minus = fullName.indexOf('-');
		if (minus > -1) {
			String tname = fullName.substring(0, minus);
			int lastDot = tname.lastIndexOf('.');
			if (lastDot > -1) {
				return tname.substring(lastDot + 1);
			}
			else {
				return tname;
			}
		}
		else {
			int jarPos = fullName.lastIndexOf(".jar");
			if (jarPos > -1) {
				return fullName.substring(0, jarPos);
			}
			else {
				return fullName;
			}
		}
	}
	
	/**
	 * The version is everything after the first '-' up to ".jar", so "a-b-1.0.jar" gives "b-1.0";
	 * with no '-' it is the empty string.
	 */
	protected String parseVersion(String fullName) {
		int minus = fullName.indexOf('-');
		if (minus > -1) {
			int jarPos = fullName.lastIndexOf(".jar");
			if (jarPos > -1) {
				return fullName.substring(minus + 1, jarPos);
			}
			else {
				return fullName.substring(minus + 1);
			}
		}
		
		return "";
	}
	
	@Override
	public void afterPropertiesSet() throws Exception {
		if (bootStrategy.isBoot()) {
			registerExtraPlugins();			
		}
	}
}
