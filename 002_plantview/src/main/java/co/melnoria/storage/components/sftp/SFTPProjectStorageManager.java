/*
 * Lists, uploads and downloads one project's files over SFTP. Each call opens a new channel from
 * SFTPStorageManager and closes it, along with its session, in finally. Paths are the manager's
 * folder() for the project's data path plus the file name. Every SftpException goes through
 * toIOException, so a missing path becomes StorageFileNotFoundException.
 */
package co.melnoria.storage.components.sftp;

import co.melnoria.storage.components.ProjectStorageManager;
import co.melnoria.storage.components.entries.FileEntry;
import co.melnoria.storage.domain.StorageProject;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Vector;
import java.util.function.Predicate;

import com.jcraft.jsch.ChannelSftp;
import com.jcraft.jsch.SftpException;

public class SFTPProjectStorageManager implements ProjectStorageManager {

	private final StorageProject project;
	private final SFTPStorageManager manager;

	public SFTPProjectStorageManager(StorageProject project, SFTPStorageManager manager) {
		this.project = project;
		this.manager = manager;
	}

	@Override
	public List<FileEntry> listProjectFileFiltered(Predicate<FileEntry> filter) throws IOException {
		String folder = projectFolder();
		ChannelSftp channel = manager.connect();
		try {
			List<FileEntry> entries = new ArrayList<>();
			Vector<?> list = channel.ls(folder);
			for (Object o : list) {
				ChannelSftp.LsEntry e = (ChannelSftp.LsEntry) o;
				if (".".equals(e.getFilename()) || "..".equals(e.getFilename())) {
					continue;
				}
				// The modification time comes in seconds. Multiplying by 1000L keeps the product
				// in long, since int arithmetic would overflow past about 2,147,483 seconds.
				FileEntry entry = new FileEntry(e.getFilename(), e.getAttrs().isReg(), e.getAttrs().getSize(),
						new Date(e.getAttrs().getMTime() * 1000L));
				if (filter.test(entry)) {
					entries.add(entry);
				}
			}
			return entries;
		} catch (SftpException e) {
			throw SFTPStorageManager.toIOException(folder, e);
		} finally {
			SFTPStorageManager.close(channel);
		}
	}

	@Override
	public void uploadFile(Path source, String name) throws IOException {
		String folder = projectFolder();
		ChannelSftp channel = manager.connect();
		try {
			// Creating missing folders first lets the put target a folder that did not exist yet;
			// OVERWRITE replaces any existing file.
			makeFolders(channel, folder);
			try (InputStream in = Files.newInputStream(source)) {
				channel.put(in, path(folder, name), ChannelSftp.OVERWRITE);
			}
		} catch (SftpException e) {
			throw SFTPStorageManager.toIOException(path(folder, name), e);
		} finally {
			SFTPStorageManager.close(channel);
		}
	}

	@Override
	public void downloadFile(String name, Path target) throws IOException {
		String file = path(projectFolder(), name);
		ChannelSftp channel = manager.connect();
		try (OutputStream out = Files.newOutputStream(target)) {
			channel.get(file, out);
		} catch (SftpException e) {
			// The target was opened, and so created or truncated, before get ran; on failure the
			// partial file is removed.
			Files.deleteIfExists(target);
			throw SFTPStorageManager.toIOException(file, e);
		} finally {
			SFTPStorageManager.close(channel);
		}
	}

	private String projectFolder() {
		return manager.folder(project.getDataPath());
	}

	private static String path(String folder, String name) {
		// An empty folder gives the bare name; "a" and "a/" both give "a/name".
		return folder.isEmpty() ? name : (folder.endsWith("/") ? folder : folder + "/") + name;
	}

	private static void makeFolders(ChannelSftp channel, String folder) throws SftpException {
		String current = folder.startsWith("/") ? "/" : "";
		for (String part : folder.split("/")) {
			if (part.isEmpty()) {
				continue;
			}
			// Builds each prefix in turn: "/data/p1" gives "/data" then "/data/p1", and "data/p1"
			// gives "data" then "data/p1".
			current = current.isEmpty() || current.endsWith("/") ? current + part : current + "/" + part;
			try {
				channel.stat(current);
			} catch (SftpException e) {
				// Only a missing prefix is created; any other stat error stops the walk. If mkdir
				// fails, a second stat passes when another client created the folder meanwhile,
				// and otherwise throws its error.
				if (e.id != ChannelSftp.SSH_FX_NO_SUCH_FILE) {
					throw e;
				}
				try {
					channel.mkdir(current);
				} catch (SftpException made) {
					channel.stat(current);
				}
			}
		}
	}
}
