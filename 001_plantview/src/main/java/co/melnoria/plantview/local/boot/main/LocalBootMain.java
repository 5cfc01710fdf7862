/*
 * Starts the local application. It first fills in logging and folder-path system properties, then
 * builds and starts the Spring boot context, registers its shutdown hook and hands control to the
 * PlantviewApplication bean. The properties are set before the context is built, so they are in
 * place when it starts. A property that is already set to non-blank text is never overwritten.
 */
package co.melnoria.plantview.local.boot.main;

import co.melnoria.plantview.local.boot.config.BootContextConfiguration;
import co.melnoria.plantview.swingx.appl.impl.PlantviewApplication;

import java.nio.file.Path;
import java.nio.file.Paths;

import org.springframework.context.annotation.AnnotationConfigApplicationContext;

public class LocalBootMain {

	protected static final String _PLANTVIEW_ROOTPATH = "viinplan.rootpath";
	protected static final String _SERVER_HOST = "server.host";
	protected static final String _DATABASENAME = "datasource.name";
	protected static final String _DATABASECONTAINERPATH = "datasource.folder.path";
	protected static final String _DATABASEPATH = "datasource.path";
	protected static final String _DATABASEBKPATH = "datasource.backup.path";
	protected static final String _BROWSERPATH = "viinplan.browserpath";
	protected static final String _METAPATH = "viinplan.metapath";
	public static final String _FOLDERPID = "viinplan.folderpid";
	protected static final String _FOLDERTEMP = "viinplan.foldertemp";
	protected static final String _FOLDERLOG = "viinplan.folderlog";
	public static final String _WEBAPPSPATH = "viinplan.webapps.path";
	public static final String _META_AUTH_FILE_PATH = "viinplan.meta.auth";
	protected static final String _DEFAULT_DATABASENAME = "default_database";
	protected static final String _DEFAULT_META_AUTH_FILE_NAME = ".auth";

	public static void main(String[] args) {
		resolvePlantviewJavaUtilLogging();
		resolvePlantviewMetadataFolders();

		AnnotationConfigApplicationContext bootContext = new AnnotationConfigApplicationContext(
				BootContextConfiguration.class);
		bootContext.start();
		bootContext.registerShutdownHook();

		PlantviewApplication application = bootContext.getBean(PlantviewApplication.class);
		application.initAndGo();
	}

	private static void resolvePlantviewJavaUtilLogging() {
		if (PlantviewApplication.START_WEBSERVER) {
			// The jul.properties default applies only when the application's START_WEBSERVER flag
			// is on.
			setValueIfAbsent("java.util.logging.config.file", "jul.properties");
		}
	}

	/**
	 * Sets the root, metadata and database path properties unless already set
	 */
	protected static void resolvePlantviewMetadataFolders() {
		// With nothing set and a working directory of /opt/app, the root is /opt/app.
		Path rootPath = Paths.get(getValue(_PLANTVIEW_ROOTPATH, ".")).toAbsolutePath().normalize();
		setValueIfAbsent(_PLANTVIEW_ROOTPATH, rootPath.toAbsolutePath().toString());

		Path browserPath = rootPath.resolve("browser");
		setValueIfAbsent(_BROWSERPATH, browserPath.toAbsolutePath().toString());
		Path logPath = rootPath.resolve("log");
		setValueIfAbsent(_FOLDERLOG, logPath.toAbsolutePath().toString());

		// Database name from its property, else the server host, else a default name
		String databasename = getValue(_DATABASENAME, getValue(_SERVER_HOST, _DEFAULT_DATABASENAME));

		// Note that metapath can contain a absolute metadata path or relative to
		// rootpath
		Path metadataPath = rootPath.resolve(getValue(_METAPATH, "metadata"));

		// With the values above, this is /opt/app/metadata/default_database and the backup path
		// ends in default_database_bk.
		Path databaseContainerPath = metadataPath.resolve(databasename);
		Path databaseBackupPath = metadataPath.resolve(databasename.concat("_bk"));

		setValueIfAbsent(_DATABASECONTAINERPATH, databaseContainerPath.toAbsolutePath().toString());
		setValueIfAbsent(_DATABASEBKPATH, databaseBackupPath.toAbsolutePath().toString());
		// The database, run, tmp and .auth paths all sit inside the container folder, for example
		// /opt/app/metadata/default_database/db.
		setValueIfAbsent(_DATABASEPATH, databaseContainerPath.resolve("db").toAbsolutePath().toString());

		setValueIfAbsent(_FOLDERPID, databaseContainerPath.resolve("run").toAbsolutePath().toString());
		setValueIfAbsent(_FOLDERTEMP, databaseContainerPath.resolve("tmp").toAbsolutePath().toString());

		setValueIfAbsent(_WEBAPPSPATH, rootPath.resolve("war").toAbsolutePath().toString());

		setValueIfAbsent(_META_AUTH_FILE_PATH,
				databaseContainerPath.resolve(_DEFAULT_META_AUTH_FILE_NAME).toAbsolutePath().toString());
	}

	/**
	 * A key set to blank or whitespace counts as absent, so it is replaced.
	 */
	protected static void setValueIfAbsent(String key, String value) {
		if (!hasValue(key)) {
			System.setProperty(key, value);
		}
	}

	protected static boolean hasValue(String key) {
		String value = getValue(key);
		return value != null && !value.trim().isEmpty();
	}

	protected static String getValue(String key) {
		return System.getProperty(key);
	}

	protected static String getValue(String key, String def) {
		// Blank values fall back to the default, the same way hasValue treats them.
		return hasValue(key) ? getValue(key) : def;
	}

}
