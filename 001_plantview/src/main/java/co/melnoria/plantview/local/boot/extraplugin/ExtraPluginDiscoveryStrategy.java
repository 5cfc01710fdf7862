/*
 * Describes how the launcher finds extra plug-in jars: an implementation lists them as ExtraPlugin
 * beans and registers them, working from the extra folder under the root path. That folder path is
 * computed once, when the interface is first initialized, from the viinplan.rootpath system
 * property. Without the property, the root is the working directory, so a root of /opt/pv gives
 * /opt/pv/extra.
 */
package co.melnoria.plantview.local.boot.extraplugin;

import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.List;

/**
 * Finds the extra plug-in jars shipped beside the launcher and publishes where they are.
 */
public interface ExtraPluginDiscoveryStrategy {

	/**
	 * The "extra" folder under the launcher's root path.
	 */
	Path EXTRA_FOLDER_PATH = Paths.get(System.getProperty("viinplan.rootpath", "."), "extra");

	List<ExtraPlugin> extraPlugins();

	void registerExtraPlugins();

	/**
	 * Plain mutable holder: every field stays null until its setter runs, and toString leaves out
	 * fullName.
	 */
	class ExtraPlugin {
		private String fullName;
		private String name;
		private String version;
		private Path path;
		private String property;

		public String getFullName() { return fullName; }
		public void setFullName(String fullName) { this.fullName = fullName; }
		public String getName() { return name; }
		public void setName(String name) { this.name = name; }
		public String getVersion() { return version; }
		public void setVersion(String version) { this.version = version; }
		public Path getPath() { return path; }
		public void setPath(Path path) { this.path = path; }
		public String getProperty() { return property; }
		public void setProperty(String property) { this.property = property; }

		@Override
		public String toString() {
			return "ExtraPlugin [name=" + name + ", version=" + version + ", path=" + path + ", property=" + property + "]";
		}
	}
}
