/*
 * Contract for choosing and preparing the embedded web server's base directory.
 */
package co.melnoria.plantview.local.boot.embedserver;

import java.io.IOException;
import java.nio.file.Path;

public interface BaseDirAllocationStrategy {

	Path allocateBaseDir() throws IOException;

}
