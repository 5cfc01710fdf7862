/*
 * Lists, uploads and downloads the files of one project on a Dropbox account through the
 * DbxClientV2 held by a DropboxStorageManager. Every path comes from that manager's folder()
 * applied to the project's data path, so all three operations share one project folder. SDK errors
 * become IOExceptions, and a missing path becomes StorageFileNotFoundException.
 */
package co.melnoria.storage.components.dropbox;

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

import com.dropbox.core.DbxException;
import com.dropbox.core.v2.DbxClientV2;
import com.dropbox.core.v2.files.CommitInfo;
import com.dropbox.core.v2.files.DownloadErrorException;
import com.dropbox.core.v2.files.FileMetadata;
import com.dropbox.core.v2.files.ListFolderErrorException;
import com.dropbox.core.v2.files.ListFolderResult;
import com.dropbox.core.v2.files.Metadata;
import com.dropbox.core.v2.files.UploadSessionCursor;
import com.dropbox.core.v2.files.WriteMode;

public class DropboxProjectStorageManager implements ProjectStorageManager {

	/** Files above this size go through an upload session, in chunks of this size. */
	private static final long CHUNK = 64L * 1024 * 1024;

	private final StorageProject project;
	private final DropboxStorageManager manager;

	public DropboxProjectStorageManager(StorageProject project, DropboxStorageManager manager) {
		this.project = project;
		this.manager = manager;
	}

	@Override
	public List<FileEntry> listProjectFileFiltered(Predicate<FileEntry> filter) throws IOException {
		String folder = manager.folder(project.getDataPath());
		DbxClientV2 client = manager.client();
		List<FileEntry> entries = new ArrayList<>();
		try {
			ListFolderResult result = client.files().listFolder(folder);
			// Dropbox returns the listing in pages. The loop keeps asking with the cursor until
			// getHasMore is false and filters each page as it arrives.
			while (true) {
				for (Metadata m : result.getEntries()) {
					// Only FileMetadata carries a size and a server time; other entries, such as
					// folders, get size 0 and a null date.
					FileEntry entry = m instanceof FileMetadata
							? new FileEntry(m.getName(), true, ((FileMetadata) m).getSize(), ((FileMetadata) m).getServerModified())
							: new FileEntry(m.getName(), false, 0, null);
					if (filter.test(entry)) {
						entries.add(entry);
					}
				}
				if (!result.getHasMore()) {
					break;
				}
				result = client.files().listFolderContinue(result.getCursor());
			}
			return entries;
		} catch (ListFolderErrorException e) {
			// Only a not-found path error maps to StorageFileNotFoundException; every other list
			// error or SDK failure is wrapped in an IOException that names the folder.
			if (e.errorValue.isPath() && e.errorValue.getPathValue().isNotFound()) {
				throw new StorageFileNotFoundException(folder);
			}
			throw new IOException("Dropbox list " + folder + ": " + e.getMessage(), e);
		} catch (DbxException e) {
			throw new IOException("Dropbox list " + folder + ": " + e.getMessage(), e);
		}
	}

	@Override
	public void uploadFile(Path source, String name) throws IOException {
		String file = file(name);
		DbxClientV2 client = manager.client();
		long size = Files.size(source);
		try (InputStream in = Files.newInputStream(source)) {
			// Files up to CHUNK go in one overwrite upload; larger files go through a session in
			// CHUNK-sized pieces. For 150 MiB: start sends 64 MiB (offset 64). 86 MiB remain, so
			// one append sends 64 more (offset 128). The last 22 MiB are sent by finish along with
			// the commit. At exactly 128 MiB the loop never runs, and finish sends the last 64.
			if (size <= CHUNK) {
				client.files().uploadBuilder(file).withMode(WriteMode.OVERWRITE).uploadAndFinish(in);
				return;
			}
			String sessionId = client.files().uploadSessionStart().uploadAndFinish(in, CHUNK).getSessionId();
			// Each cursor offset must equal the bytes already sent in the session, because every
			// piece is read in order from the same stream.
			long offset = CHUNK;
			while (size - offset > CHUNK) {
				client.files().uploadSessionAppendV2(new UploadSessionCursor(sessionId, offset)).uploadAndFinish(in, CHUNK);
				offset += CHUNK;
			}
			CommitInfo commit = CommitInfo.newBuilder(file).withMode(WriteMode.OVERWRITE).build();
			client.files().uploadSessionFinish(new UploadSessionCursor(sessionId, offset), commit).uploadAndFinish(in, size - offset);
		} catch (DbxException e) {
			throw new IOException("Dropbox upload " + file + ": " + e.getMessage(), e);
		}
	}

	@Override
	public void downloadFile(String name, Path target) throws IOException {
		String file = file(name);
		// Opening target creates or truncates it before any byte arrives, so a failed download
		// deletes the partial file before the exception is thrown.
		try (OutputStream out = Files.newOutputStream(target)) {
			manager.client().files().download(file).download(out);
		} catch (DownloadErrorException e) {
			Files.deleteIfExists(target);
			if (e.errorValue.isPath() && e.errorValue.getPathValue().isNotFound()) {
				throw new StorageFileNotFoundException(file);
			}
			throw new IOException("Dropbox download " + file + ": " + e.getMessage(), e);
		} catch (DbxException e) {
			Files.deleteIfExists(target);
			throw new IOException("Dropbox download " + file + ": " + e.getMessage(), e);
		}
	}

	private String file(String name) {
		return manager.folder(project.getDataPath()) + "/" + name;
	}
}
