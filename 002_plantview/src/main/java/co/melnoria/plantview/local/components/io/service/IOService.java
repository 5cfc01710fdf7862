/*
 * Maps projects, buckets and elements to paths under a projects root and performs the disk work on
 * them: creating, reusing, renaming and deleting folders, measuring disk use and hashing project
 * packages. Paths are built step by step, from plantviewPath through bucketPath to elementPath.
 * Every rename moves the user's data together with the matching PluginService cache paths in one
 * RenameService step, so either both move or both are rolled back. Failures surface as
 * IOServiceException, except where a method returns false or a Safe variant logs the error
 * instead.
 */
package co.melnoria.plantview.local.components.io.service;

import co.melnoria.plantview.local.components.io.mimetype.MimeTypes;
import co.melnoria.plantview.local.components.io.service.exceptions.IOServiceException;
import co.melnoria.plantview.local.components.io.update.FileUpdateRegistry;
import co.melnoria.projects.domain.Bucket;
import co.melnoria.projects.domain.BucketElement;
import co.melnoria.projects.domain.Project;

import java.io.IOException;
import java.nio.file.DirectoryStream;
import java.nio.file.FileVisitResult;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.SimpleFileVisitor;
import java.nio.file.attribute.BasicFileAttributes;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

/**
 * Where project data lives on disk and the file operations on it.
 * <p>Layout: {@code <projects path>/<project folder>/<bucket folder>/<element file>}; BLACK and MAP
 * buckets have no folder of their own (their elements sit in the project folder). The element file
 * is {@code name[.ext]}, except TRUVIEW (a folder {@code name} holding {@code TruView.xml}), SCALYPSO
 * ({@code name.syo}) and CPANO (its front face file, the element hash). Generated cache: see
 * {@link PluginService}.
 */
@Service
public class IOService {

	private static final Logger logger = LoggerFactory.getLogger(IOService.class);

	public static final String TRUVIEW_FILE = "TruView.xml";

	@Autowired
	private FileUpdateRegistry fileUpdateRegistry;

	@Autowired
	private PluginService pluginService;

	@Autowired
	private RenameService renameService;

	public FileUpdateRegistry fileUpdateRegistry() {
		return fileUpdateRegistry;
	}

	public PluginService pluginService() {
		return pluginService;
	}

	/** Read permit on a file; FileUpdatingException while it is being rewritten. */
	public FileUpdateRegistry.Permit beginRead(Path path) {
		return fileUpdateRegistry.beginRead(path);
	}

	// ------------------------------------------------------------------ paths

	public Path plantviewPath(Path projectPath, String folderPath) {
		// An absolute folderPath replaces the root entirely, as Path.resolve does.
		return projectPath.resolve(folderPath);
	}

	public Path plantviewPath(Path projectPath, Project project, Bucket bucket) {
		Path projectFolder = plantviewPath(projectPath, project.getFolderPath());
		// A null bucket, a BLACK or MAP type, or a missing or empty folder name all fall back to
		// the project folder, so those elements live beside the bucket folders.
		if (bucket == null || Bucket.Type.BLACK.equals(bucket.getType()) || Bucket.Type.MAP.equals(bucket.getType())
				|| bucket.getFolder() == null || bucket.getFolder().isEmpty()) {
			return projectFolder;
		}
		return projectFolder.resolve(bucket.getFolder());
	}

	public Path plantviewPath(Path projectPath, Project project, Bucket bucket, String relative) {
		return plantviewPath(projectPath, project, bucket).resolve(relative);
	}

	/**
	 * Alias of the three-argument plantviewPath; elementPath builds on it.
	 */
	public Path bucketPath(Path projectPath, Project project, Bucket bucket) {
		return plantviewPath(projectPath, project, bucket);
	}

	/** The element's own file (for TRUVIEW its folder). */
	public Path elementPath(Path projectPath, Project project, BucketElement element) {
		Path bucketPath = bucketPath(projectPath, project, element.getBucket());
		// A TRUVIEW element is a folder named after the element with no extension, so the
		// extension rule in elementFileName is bypassed.
		if (MimeTypes.TRUVIEW.is(element)) {
			return bucketPath.resolve(element.getName());
		}
		return bucketPath.resolve(elementFileName(element));
	}

	/** The file to open for the element (for TRUVIEW its TruView.xml). */
	public Path elementTargetPath(Path projectPath, Project project, BucketElement element) {
		if (MimeTypes.TRUVIEW.is(element)) {
			return elementPath(projectPath, project, element).resolve(TRUVIEW_FILE);
		}
		return elementPath(projectPath, project, element);
	}

	private static String elementFileName(BucketElement element) {
		// The type is checked in this order. A CPANO element is stored under its hash whatever its
		// name. A SCALYPSO element "scan1" becomes "scan1.syo" and its ext is ignored. Any other
		// element "plan" becomes "plan.pdf" with ext "pdf", or just "plan" with no ext.
		MimeTypes type = MimeTypes.of(element);
		if (type.isCPano()) {
			return element.getId().getHash();
		}
		if (type.isScalypso()) {
			return element.getName() + ".syo";
		}
		String ext = element.getExt();
		return ext == null || ext.isEmpty() ? element.getName() : element.getName() + "." + ext;
	}

	// ------------------------------------------------------------------ project folders

	/**
	 * Creates the project folder (and its cache folder when withPluginFolder); an existing folder is
	 * kept.
	 */
	public Path createProjectFolder(Path projectPath, Project project, boolean withPluginFolder) {
		Path folder = plantviewPath(projectPath, project.getFolderPath());
		try {
			// createDirectories also makes missing parents and leaves an existing folder as it is,
			// so repeated calls do no harm to it.
			Files.createDirectories(folder);
			if (withPluginFolder) {
				// The cache folder sits inside the project folder, so it is created second.
				Files.createDirectories(pluginService.pluginFolderPath(projectPath, project));
			}
			return folder;
		} catch (IOException x) {
			throw new IOServiceException("Cannot create project folder '" + folder + "': " + x.getMessage(), x);
		}
	}

	/**
	 * The project takes over the folder of its origin project: the origin folder is moved to the
	 * project's folder when their names differ, or the folder is created when the origin has none.
	 */
	public Path reuseProjectFolder(Path projectPath, Project project, Project origin) {
		Path folder = plantviewPath(projectPath, project.getFolderPath());
		Path originFolder = origin == null ? null : plantviewPath(projectPath, origin.getFolderPath());
		// There is nothing to take over when there is no origin, its folder is gone, or both use
		// the same folder; in those cases the folder is only made to exist.
		if (originFolder == null || Files.notExists(originFolder) || originFolder.equals(folder)) {
			return createProjectFolder(projectPath, project, true);
		}
		// Refuses to move onto an existing folder, so the data of another project is never merged
		// or overwritten; this exception carries no cause.
		if (Files.exists(folder)) {
			throw new IOServiceException("Project folder '" + folder + "' already exists", null);
		}
		// The origin's cache folder moves with it, because it lives inside the project folder. If
		// the move fails, RenameService moves the origin back and throws.
		renameService.rename(new RenameService.RenameContext().move(originFolder, folder));
		// Creates the cache folder after the move, for an origin that had none.
		return createProjectFolder(projectPath, project, true);
	}

	public void deleteProjectPath(Path projectPath, Project project) throws IOException {
		// Removes the whole project folder tree, cache included; a missing folder is not an error.
		deletePath(plantviewPath(projectPath, project.getFolderPath()));
	}

	// ------------------------------------------------------------------ renames

	/** Renames a bucket folder and its cache folder. */
	public void renamePlantviewFolder(Path projectPath, Project project, Bucket oldBucket, Bucket newBucket) {
		// Both moves run as one RenameService step, so if the cache move fails the data folder is
		// moved back. Cache folders are keyed by bucket hash, so the second move is skipped when
		// both buckets have the same hash.
		renameService.rename(new RenameService.RenameContext()
				.move(plantviewPath(projectPath, project, oldBucket), plantviewPath(projectPath, project, newBucket))
				.move(pluginService.pluginPath(projectPath, project, oldBucket), pluginService.pluginPath(projectPath, project, newBucket)));
	}

	/** Moves an element's file (or folder) and its thumbnails and tiles to the new element's place. */
	public void renamePlantviewElement(Path projectPath, Project project, BucketElement oldElement, BucketElement newElement) {
		// The data file moves when its name, extension or bucket folder changes; the thumbnails
		// and tiles move when the element or bucket hash changes. Unchanged paths and missing
		// sources are skipped.
		renameService.rename(new RenameService.RenameContext()
				.move(elementPath(projectPath, project, oldElement), elementPath(projectPath, project, newElement))
				.move(pluginService.thumbnailFolderPath(projectPath, project, oldElement),
						pluginService.thumbnailFolderPath(projectPath, project, newElement))
				.move(pluginService.tilesPath(projectPath, project, oldElement),
						pluginService.tilesPath(projectPath, project, newElement)));
	}

	// ------------------------------------------------------------------ deletes

	/** Deletes a file or a folder tree; false when nothing was there. */
	public boolean deletePath(Path path) throws IOException {
		// A null or absent path returns false instead of throwing, so a second delete of the same
		// path is not an error.
		if (path == null || Files.notExists(path)) {
			return false;
		}
		if (!Files.isDirectory(path)) {
			Files.delete(path);
			return true;
		}
		// The walk is depth first: files are deleted when visited and each folder after its
		// contents, so every folder is empty when it is deleted. The first failure stops the walk
		// and is thrown, and the remaining entries stay on disk.
		Files.walkFileTree(path, new SimpleFileVisitor<Path>() {
			@Override
			public FileVisitResult visitFile(Path file, BasicFileAttributes attrs) throws IOException {
				Files.delete(file);
				return FileVisitResult.CONTINUE;
			}

			@Override
			public FileVisitResult postVisitDirectory(Path dir, IOException exc) throws IOException {
				// A failure while listing the folder is rethrown, so no delete is tried on a
				// folder that may still hold entries.
				if (exc != null) {
					throw exc;
				}
				Files.delete(dir);
				return FileVisitResult.CONTINUE;
			}
		});
		return true;
	}

	/**
	 * Logs and returns false on any failure, for cleanups that must not stop the caller.
	 */
	public boolean deletePathSafe(Path path) {
		try {
			return deletePath(path);
		} catch (IOException | RuntimeException x) {
			logger.warn("Cannot delete '{}': {}", path, x.getMessage());
			return false;
		}
	}

	/** True for an existing empty folder; false otherwise, errors included. */
	public boolean isDirectoryEmptySafe(Path path) {
		if (path == null || !Files.isDirectory(path)) {
			return false;
		}
		try (DirectoryStream<Path> stream = Files.newDirectoryStream(path)) {
			// Only the first entry is looked at, so a large folder is not listed in full.
			return !stream.iterator().hasNext();
		} catch (IOException | RuntimeException x) {
			return false;
		}
	}

	/** Bytes on disk of the element's data plus its thumbnails and tiles. */
	public long elementFullDiskUsage(Path projectPath, Project project, BucketElement element) throws IOException {
		// Each part counts 0 when absent, so an element without thumbnails or tiles still gets a
		// total.
		return diskUsage(elementPath(projectPath, project, element))
				+ diskUsage(pluginService.thumbnailFolderPath(projectPath, project, element))
				+ diskUsage(pluginService.tilesPath(projectPath, project, element));
	}

	private static long diskUsage(Path path) throws IOException {
		if (Files.notExists(path)) {
			return 0L;
		}
		if (!Files.isDirectory(path)) {
			// A single file counts its own size; inside a folder only regular files are summed, so
			// the folder entries themselves add nothing.
			return Files.size(path);
		}
		// try-with-resources closes the walk stream, which releases the directory handles it holds
		// open.
		try (java.util.stream.Stream<Path> walk = Files.walk(path)) {
			long total = 0L;
			for (Path p : (Iterable<Path>) walk::iterator) {
				if (Files.isRegularFile(p)) {
					total += Files.size(p);
				}
			}
			return total;
		}
	}

	// ------------------------------------------------------------------ checksum

	/** SHA-1 of a project package as lower-case hex. */
	public String projectChecksum(byte[] content) {
		try {
			byte[] digest = MessageDigest.getInstance("SHA-1").digest(content);
			StringBuilder sb = new StringBuilder(digest.length * 2);
			for (byte b : digest) {
				// Each byte gives two hex digits, high nibble first. Masking with 0xF removes the
				// sign extension of negative bytes; e.g. byte -1 gives "ff".
				sb.append(Character.forDigit((b >> 4) & 0xF, 16)).append(Character.forDigit(b & 0xF, 16));
			}
			return sb.toString();
		} catch (NoSuchAlgorithmException x) {
			// Every Java platform must provide SHA-1, so this is not expected to happen.
			throw new IllegalStateException(x);
		}
	}
}
