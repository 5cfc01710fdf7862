/*
 * Finds the web app archive by listing files ending in .war under the viinplan.webapps.path
 * directory.
 */
package co.melnoria.plantview.local.boot.embedserver.impl;

import co.melnoria.plantview.local.boot.embedserver.WarLocationStrategy;

import java.io.IOException;
import java.nio.file.Path;
import java.nio.file.Paths;

public class DefaultWarLocationStrategy implements WarLocationStrategy {

	@Override
	public WarLocation locateWar(final Path baseDirPath) throws IOException {
		// The root is read from the property, and the baseDirPath argument is not used.
		final Path rootPath = Paths.get(System.getProperty("viinplan.webapps.path")) ; 
		// File.list returns null when the root is not a readable directory, and that case maps to
		// notFound.
		final String[] wars = rootPath.toFile().list((dir, name) -> name.endsWith(".war"));
		// With several archives, the first one listed wins, in whatever order the file system
		// returns them.
		return wars != null && wars.length > 0 ? WarLocation.found(rootPath, rootPath.resolve(wars[0]).toAbsolutePath()) : WarLocation.notFound(rootPath);
	}

}
