/*
 * Offers static file-system helpers: emptiness checks on a directory, a single-file delete that
 * reports whether the file was there, and a recursive folder delete that swallows its errors.
 */
package co.melnoria.plantview.local.boot.io;

import java.io.IOException;
import java.nio.file.DirectoryStream;
import java.nio.file.FileVisitResult;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.SimpleFileVisitor;
import java.nio.file.attribute.BasicFileAttributes;

public class IOUtils {

	public static boolean isDirectoryEmpty(final Path dir) throws IOException {
		try (DirectoryStream<Path> directory = Files.newDirectoryStream(dir)) {
			// The directory counts as empty when its stream yields no first entry; the stream is
			// closed by try-with-resources.
			return !directory.iterator().hasNext();
		}
	}
	
	/**
	 * Entries rejected by the filter are ignored, so true means no entry passed the filter.
	 */
	public static boolean isDirectoryEmpty(final Path dir, final DirectoryStream.Filter<Path> filter) throws IOException {
		try (DirectoryStream<Path> directory = Files.newDirectoryStream(dir, filter)) {
			return !directory.iterator().hasNext();
		}
	}

	/**
	 * @return was the file deleted, false if not found
	 */
	public static boolean deleteFile(final Path file) throws IOException {
		return Files.deleteIfExists(file);
	}
	
	/**
	 * The walk visits each file before its directory's postVisitDirectory, so contents are removed
	 * before the folder; an undeletable file keeps its folder non-empty and so in place, and the
	 * caller is never told.
	 */
	public static void deleteFolder(final Path path) {
		try {
			Files.walkFileTree(path, new SimpleFileVisitor<Path>() {
				@Override
				public FileVisitResult visitFile(Path file, BasicFileAttributes attrs) throws IOException {
					try {
						IOUtils.deleteFile(file);
					} catch (IOException e) {
						// ignore
					}
					return FileVisitResult.CONTINUE;
				}

				@Override
				public FileVisitResult postVisitDirectory(Path dir, IOException exc) throws IOException {
					if (exc == null) {
						try {
							if (dir.toFile().list().length == 0) {
								Files.delete(dir);								
							}
						} catch (IOException e) {
							// ignore
						}
						return FileVisitResult.CONTINUE;
					} else {
						// Rethrowing a traversal error ends the walk, and the outer catch then
						// drops it.
						throw exc;
					}
				}
			});
		} catch (IOException e) {
			// ignore
		}
		
	}

}
