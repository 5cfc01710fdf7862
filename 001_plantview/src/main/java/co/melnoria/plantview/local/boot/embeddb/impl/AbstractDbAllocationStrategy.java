/*
 * Allocation logic that folder strategies share. Subclasses supply only the root folder through
 * resolveFolderPath, and this class creates, inspects or deletes it. allocateDatabase also reports
 * whether the folder counts as new, and that flag later drives first-run database setup.
 */
package co.melnoria.plantview.local.boot.embeddb.impl;

import co.melnoria.plantview.local.boot.embeddb.DbAllocationStrategy;
import co.melnoria.plantview.local.boot.embeddb.LocationStatus;
import co.melnoria.plantview.local.boot.i18n.I18NMessages;
import co.melnoria.plantview.local.boot.io.IOUtils;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;

import org.springframework.beans.factory.annotation.Autowired;

public abstract class AbstractDbAllocationStrategy implements DbAllocationStrategy {

    @Autowired
    I18NMessages i18n;

    @Override
    public void deleteDatabase() throws IOException {
        Path dbpath = resolveFolderPath();
        // Deletion is skipped without error when the folder is missing, is a plain file, or is not
        // writable.
        if (Files.exists(dbpath) && Files.isDirectory(dbpath) && Files.isWritable(dbpath)) {
            IOUtils.deleteFolder(dbpath);
        }
    }

    @Override
    public LocationStatus allocateDatabase(String ... additionalPaths) throws IOException {
        Path dbpath = resolveFolderPath();
        boolean created = allocate(dbpath);

        // Extra segments are joined under the root: a root of /home/u/.viinplan with "metadata"
        // gives /home/u/.viinplan/metadata. Only the root itself is created here.
        return new LocationStatus(
                Paths.get(dbpath.toAbsolutePath().toString(), additionalPaths == null ? new String[0] : additionalPaths),
                created);
    }

    protected abstract Path resolveFolderPath() throws IOException;

    protected boolean allocate(Path dbpath) throws IOException {
        boolean created = false;

        // A missing path is created and flagged as new. Files.createDirectories throws when a
        // plain file already sits at that path.
        if (Files.notExists(dbpath) || !Files.isDirectory(dbpath)) {
            createDirectories(dbpath);
            created = true;
        }
        else {
            // a folder holding only archives counts as a fresh database
            if (IOUtils.isDirectoryEmpty(dbpath, (entry) -> {
                // Names are lower-cased first, so "Backup.ZIP" is excluded exactly as "backup.zip"
                // is.
                String name = entry.getFileName().toString().toLowerCase();
                return !name.endsWith(".zip") && !name.endsWith(".7z");
            })) {
                created = true;
            }
            else if (!Files.isDirectory(dbpath)) {
                throw new IOException("Existing database path is not a directory");
            }
        }

        return created;
    }

    protected void createDirectories(Path path) throws IOException {
        Path createdPath = Files.createDirectories(path);
        // A path that is still absent after creation is raised as an IOException here, before the
        // database tries to open it.
        if (Files.notExists(createdPath)) {
            throw new IOException("Database path not created");
        }
    }

}
