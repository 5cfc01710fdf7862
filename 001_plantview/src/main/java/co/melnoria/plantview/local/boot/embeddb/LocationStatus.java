/*
 * Result of allocating the database folder: the resolved path, and whether the folder counts as
 * new.
 */
package co.melnoria.plantview.local.boot.embeddb;

import java.nio.file.Path;

public class LocationStatus {
    private Path locationPath;
    private boolean created;

    /**
     * @return the locationPath
     */
    public Path getLocationPath() {
        // The stored path may be relative; it is always returned resolved against the working
        // directory.
        return locationPath.toAbsolutePath();
    }

    /**
     * @return the created
     */
    public boolean isCreated() {
        return created;
    }

    public LocationStatus(Path locationPath, boolean created) {
        this.locationPath = locationPath;
        this.created = created;
    }

}
