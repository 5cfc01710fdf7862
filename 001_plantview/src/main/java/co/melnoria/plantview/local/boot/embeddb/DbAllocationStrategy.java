/*
 * Contract for locating, preparing and deleting the embedded database folder on disk.
 */
package co.melnoria.plantview.local.boot.embeddb;

import java.io.IOException;

public interface DbAllocationStrategy {

    void deleteDatabase() throws IOException;

    LocationStatus allocateDatabase(String ... additionalPaths) throws IOException;

}
