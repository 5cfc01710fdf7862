/*
 * Builds the listing model for a folder browser. FileView resolves a folder, filters and sorts its
 * children, and wraps each child in a FileEntry that fixes its name, path, kind and size when
 * built. With no folder given, the view holds the file system roots, with a null path and a null
 * parent. Results are snapshots and are never refreshed.
 */
package co.melnoria.plantview.local.components.io.service;

import java.io.File;
import java.io.IOException;
import java.nio.file.DirectoryStream;
import java.nio.file.FileSystems;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.PathMatcher;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;

/**
 * Folder listings for the file chooser of the UI.
 */
public final class FileExplorer {

	private FileExplorer() {}

	/**
	 * One listed file or folder.
	 */
	public static class FileEntry {
		private final String name;
		private final String path;
		private final boolean directory;
		private final long size;

		FileEntry(Path p, boolean directory) {
			Path fileName = p.getFileName();
			// Roots such as "/" have no file name, so their full path is used as the name.
			this.name = fileName == null ? p.toString() : fileName.toString();
			this.path = p.toString();
			this.directory = directory;
			// Folders report size 0, and a file whose size cannot be read reports -1 instead of
			// failing the listing.
			long s = 0L;
			if (!directory) {
				try {
					s = Files.size(p);
				} catch (IOException e) {
					s = -1L;
				}
			}
			this.size = s;
		}

		public String getName() { return name; }
		public String getPath() { return path; }
		public boolean isDirectory() { return directory; }
		public long getSize() { return size; }
	}

	/**
	 * Content of a folder: sub-folders first, then files (skipped when onlydir), both by name; the
	 * files can be filtered by a glob pattern such as "*.e57". The empty view lists the file system
	 * roots.
	 */
	public static class FileView {
		private final String path;
		private final String parent;
		private final List<FileEntry> entries = new ArrayList<>();

		public FileView() {
			this.path = null;
			this.parent = null;
			for (File root : File.listRoots()) {
				entries.add(new FileEntry(root.toPath(), true));
			}
		}

		public FileView(Path dir, boolean onlydir, String pattern) throws IOException {
			// Normalizing keeps path and parent stable for navigation; e.g. "a/b/../c" run from
			// /home gives /home/a/c with parent /home/a.
			Path abs = dir.toAbsolutePath().normalize();
			if (!Files.isDirectory(abs)) {
				throw new IOException("Not a directory: " + abs);
			}
			this.path = abs.toString();
			this.parent = abs.getParent() == null ? null : abs.getParent().toString();
			// The glob is matched against the bare file name, not the full path, and it never
			// applies to folders.
			PathMatcher matcher = pattern == null || pattern.trim().isEmpty() ? null
					: FileSystems.getDefault().getPathMatcher("glob:" + pattern.trim());
			List<FileEntry> dirs = new ArrayList<>();
			List<FileEntry> files = new ArrayList<>();
			try (DirectoryStream<Path> stream = Files.newDirectoryStream(abs)) {
				for (Path p : stream) {
					// Hidden entries are left out of both lists.
					if (Files.isHidden(p)) {
						continue;
					}
					if (Files.isDirectory(p)) {
						dirs.add(new FileEntry(p, true));
					} else if (!onlydir && (matcher == null || matcher.matches(p.getFileName()))) {
						files.add(new FileEntry(p, false));
					}
				}
			}
			// The sort ignores case, so "b.e57" comes before "C.e57".
			Comparator<FileEntry> byName = Comparator.comparing(e -> e.getName().toLowerCase());
			dirs.sort(byName);
			files.sort(byName);
			entries.addAll(dirs);
			entries.addAll(files);
		}

		public String getPath() { return path; }
		public String getParent() { return parent; }
		public List<FileEntry> getEntries() { return entries; }
	}
}
