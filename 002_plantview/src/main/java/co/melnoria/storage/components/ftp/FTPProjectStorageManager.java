/*
 * Lists, uploads and downloads one project's files over FTP. Each call opens a fresh signed-in
 * client from FTPStorageManager and closes it in finally. Each operation first changes into the
 * project folder that the manager's folder() gives for the project's data path, then works with
 * bare file names inside it.
 */
package co.melnoria.storage.components.ftp;

import co.melnoria.storage.components.ProjectStorageManager;
import co.melnoria.storage.components.entries.FileEntry;
import co.melnoria.storage.components.exceptions.StorageFileNotFoundException;
import co.melnoria.storage.domain.StorageProject;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.function.Predicate;

import org.apache.commons.net.ftp.FTPClient;
import org.apache.commons.net.ftp.FTPFile;

public class FTPProjectStorageManager implements ProjectStorageManager {

	private final StorageProject project;
	private final FTPStorageManager manager;

	public FTPProjectStorageManager(StorageProject project, FTPStorageManager manager) {
		this.project = project;
		this.manager = manager;
	}

	@Override
	public List<FileEntry> listProjectFileFiltered(Predicate<FileEntry> filter) throws IOException {
		FTPClient client = manager.connect();
		try {
			String folder = projectFolder();
			// A failed change of directory is taken to mean the project folder is missing.
			if (!client.changeWorkingDirectory(folder)) {
				throw new StorageFileNotFoundException(folder);
			}
			List<FileEntry> entries = new ArrayList<>();
			for (FTPFile f : client.listFiles()) {
				// Listings may hold null entries and the "." and ".." entries; all of these are
				// skipped.
				if (f == null || ".".equals(f.getName()) || "..".equals(f.getName())) {
					continue;
				}
				FileEntry entry = new FileEntry(f.getName(), f.isFile(), f.getSize(), f.getTimestamp() == null ? null : f.getTimestamp().getTime());
				if (filter.test(entry)) {
					entries.add(entry);
				}
			}
			return entries;
		} finally {
			FTPStorageManager.close(client);
		}
	}

	@Override
	public void uploadFile(Path source, String name) throws IOException {
		FTPClient client = manager.connect();
		try {
			String folder = projectFolder();
			if (!client.changeWorkingDirectory(folder)) {
				// A missing folder is created segment by segment. This leaves the working
				// directory inside it, so storeFile can use the bare name.
				makeFolders(client, folder);
			}
			try (InputStream in = Files.newInputStream(source)) {
				if (!client.storeFile(name, in)) {
					throw new IOException("FTP upload of " + name + " refused: " + client.getReplyString());
				}
			}
		} finally {
			FTPStorageManager.close(client);
		}
	}

	@Override
	public void downloadFile(String name, Path target) throws IOException {
		FTPClient client = manager.connect();
		try {
			String folder = projectFolder();
			if (!client.changeWorkingDirectory(folder)) {
				throw new StorageFileNotFoundException(folder);
			}
			boolean done;
			try (OutputStream out = Files.newOutputStream(target)) {
				done = client.retrieveFile(name, out);
			}
			// Any refused transfer, whether or not the file is missing, deletes the partial target
			// and is thrown as StorageFileNotFoundException with the server's reply.
			if (!done) {
				Files.deleteIfExists(target);
				throw new StorageFileNotFoundException(folder + "/" + name + ": " + client.getReplyString());
			}
		} finally {
			FTPStorageManager.close(client);
		}
	}

	private String projectFolder() {
		return manager.folder(project.getDataPath());
	}

	private static void makeFolders(FTPClient client, String folder) throws IOException {
		// An absolute path starts from the server root. A relative path starts from the login
		// directory, which is still current because the earlier change failed. makeDirectory's
		// result is not checked: success is judged by entering the folder, so a folder that
		// another client created meanwhile also passes.
		if (folder.startsWith("/")) {
			client.changeWorkingDirectory("/");
		}
		for (String part : folder.split("/")) {
			if (part.isEmpty()) {
				continue;
			}
			if (!client.changeWorkingDirectory(part)) {
				client.makeDirectory(part);
				if (!client.changeWorkingDirectory(part)) {
					throw new IOException("FTP cannot create folder " + folder + ": " + client.getReplyString());
				}
			}
		}
	}
}
