/*
 * Upload transfer for storage tasks: skip checks first, then the upload, then the metadata update
 * on the central server, with the storage element filled from the local file and the bucket
 * element before it is sent.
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
import java.util.Date;
import java.util.Objects;

import org.springframework.stereotype.Service;

/**
 * STORE: copies each element's local file to the project folder on the storage server, then
 * records it on the central server as uploaded.
 */
@Service
public class UploadEngineService extends AbstractEngineService {

	@Override
	protected void transfer(StorageTaskElementContext elementContext) throws IOException {
		StorageContext context = elementContext.getContext();
		StorageTaskElement element = elementContext.getElement();
		BucketElement be = element.getBucketElement();
		StorageElement se = element.getStorageElement();

		// The smart skip relies only on the stored record (uploaded, with the same bucket
		// checksum) and never reads the local file.
		if (context.getRequest().isSmart() && Boolean.TRUE.equals(se.getUploaded()) && Objects.equals(se.getBucketElementChecksum(), be.getChecksum())) {
			throw new StorageElementSkipException(element, "Already uploaded");
		}
		Path file = elementPath(context, be);
		// A missing file is an error, not a skip.
		if (Files.notExists(file)) {
			throw new IOException("Local file not found: " + file);
		}
		if (!Boolean.TRUE.equals(checkApi(storageApiClient.canStoreElement(context.getPartitionKey(), se)))) {
			throw new StorageElementSkipException(element, "Upload not allowed by the server");
		}

		// Stored under the storage element's name; if a later step fails, the file may be on the
		// server without a record.
		context.getProjectStorageManager().uploadFile(file, se.getName());

		se.setSize(Files.size(file));
		// Both checksums take the bucket element's value; no checksum of the uploaded bytes is
		// computed here.
		se.setChecksum(be.getChecksum());
		se.setBucketElementChecksum(be.getChecksum());
		se.setBucketElementMimeType(be.getMimeType());
		se.setUploaded(true);
		se.setUploadDate(new Date());
		// Sent after all fields are set, so the server receives uploaded, size and checksums
		// together.
		checkApi(storageApiClient.storeElement(context.getPartitionKey(), se));
		// Copied back onto the task element only after the server has accepted the record.
		element.setSize(se.getSize());
		element.setChecksum(se.getChecksum());
	}
}
