/*
 * Download transfer for storage tasks. The checks run cheapest first: not uploaded, then already
 * present locally in smart mode, then the server's permission. Only after that is a temp file
 * filled, size-checked and moved over the local file, and finally the server is told the element
 * was retrieved.
 */
package co.melnoria.plantview.local.components.storage.engine.service;

import co.melnoria.plantview.local.components.storage.domain.StorageTaskElement;
import co.melnoria.plantview.local.components.storage.engine.StorageContext;
import co.melnoria.plantview.local.components.storage.engine.element.StorageTaskElementContext;
import co.melnoria.plantview.local.components.storage.exceptions.StorageElementSkipException;
import co.melnoria.projects.domain.BucketElement;
import co.melnoria.storage.domain.StorageElement;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.util.Date;
import java.util.Objects;

import org.springframework.stereotype.Service;

/**
 * RETRIEVE: copies each uploaded element from the storage server into a temp file, then moves it
 * to the element's place in the local project folder and records the retrieval on the central
 * server.
 */
@Service
public class DownloadEngineService extends AbstractEngineService {

	@Override
	protected void transfer(StorageTaskElementContext elementContext) throws IOException {
		StorageContext context = elementContext.getContext();
		StorageTaskElement element = elementContext.getElement();
		BucketElement be = element.getBucketElement();
		StorageElement se = element.getStorageElement();

		// A null uploaded flag counts as not uploaded.
		if (!Boolean.TRUE.equals(se.getUploaded())) {
			throw new StorageElementSkipException(element, "Not uploaded");
		}
		Path file = elementPath(context, be);
		// A smart skip needs all of these: the file exists, the bucket checksum equals the one
		// stored at upload, and the local size equals the stored size; a null stored size never
		// skips.
		if (context.getRequest().isSmart() && Files.exists(file) && Objects.equals(be.getChecksum(), se.getBucketElementChecksum())
				&& se.getSize() != null && Files.size(file) == se.getSize()) {
			throw new StorageElementSkipException(element, "Already downloaded");
		}
		if (!Boolean.TRUE.equals(checkApi(storageApiClient.canRetrieveElement(context.getPartitionKey(), se)))) {
			throw new StorageElementSkipException(element, "Download not allowed by the server");
		}

		// The temp file goes in the strategy's folder, so a failed download never leaves a partial
		// file at the real path.
		Path temp = Files.createTempFile(tempFolderStrategy.getFolderPath(), "retrieve-", ".part");
		try {
			// Registers the temp file so snapshots can show progress while it fills.
			context.workingFile(element, temp);
			context.getProjectStorageManager().downloadFile(se.getName(), temp);
			// A null stored size skips this check.
			if (se.getSize() != null && Files.size(temp) != se.getSize()) {
				throw new IOException("Size mismatch for " + se.getName() + ": " + Files.size(temp) + " instead of " + se.getSize());
			}
			Files.createDirectories(file.getParent());
			// Any existing local file is replaced only after the size check has passed.
			Files.move(temp, file, StandardCopyOption.REPLACE_EXISTING);
		} finally {
			// Does nothing after a successful move, and removes the partial file after any
			// failure.
			Files.deleteIfExists(temp);
		}
		// Recorded only after the file is in place; if this call fails, the file stays downloaded
		// but the element ends as ERROR.
		checkApi(storageApiClient.retrieveElement(context.getPartitionKey(), se));
		// Changes only the in-memory storage element.
		se.setDownloaded(true);
		se.setDownloadDate(new Date());
	}
}
