/*
 * Takes the database root from the datasource.path system property, falling back to a .viinplan
 * folder in the user's home when the property is unset or blank.
 */
package co.melnoria.plantview.local.boot.embeddb.impl;

import java.nio.file.Path;
import java.nio.file.Paths;

public class DefaultDbAllocationStrategy extends AbstractDbAllocationStrategy {

    @Override
    protected Path resolveFolderPath() {
        String dbfilepath = System.getProperty("datasource.path");

        if (dbfilepath == null || dbfilepath.trim().isEmpty()) {
            return Paths.get(System.getProperty("user.home"), ".viinplan");
        }

        return Paths.get(dbfilepath);
    }

}
