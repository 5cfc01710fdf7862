/*
 * A two-step contract: resolveFolderPath fixes and creates the folder, and getFolderPath returns
 * it afterwards.
 */
package co.melnoria.plantview.local.components.storage.temp;

import java.nio.file.Path;

/**
 * Where storage transfers keep their partial files.
 */
public interface TempFolderStrategy {

	/**
	 * Resolves (and creates) the temp folder; called once at startup.
	 */
	Path resolveFolderPath();

	Path getFolderPath();
}
