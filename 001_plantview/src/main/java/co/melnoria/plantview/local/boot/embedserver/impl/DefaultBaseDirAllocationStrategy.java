/*
 * Takes the base directory from the viinplan.webapps.path system property and creates it with any
 * missing parents.
 */
package co.melnoria.plantview.local.boot.embedserver.impl;

import co.melnoria.plantview.local.boot.embedserver.BaseDirAllocationStrategy;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;

public class DefaultBaseDirAllocationStrategy implements BaseDirAllocationStrategy {

	@Override
	public Path allocateBaseDir() throws IOException {
		final String webapps = System.getProperty("viinplan.webapps.path"); 
		// If the property is unset, Paths.get receives null and throws a NullPointerException.
		final Path webappsPath = Paths.get(webapps);
		// Does nothing when the directory already exists.
		Files.createDirectories(webappsPath); 
		return webappsPath;
	}

}
