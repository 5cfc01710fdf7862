/*
 * Contract the storage engines use to talk to the central server. Each element call takes the
 * account partition key and returns a StorageApiResponse that callers check for ok, and the two
 * getters supply the managers that move file content.
 */
package co.melnoria.plantview.local.components.storage;

import co.melnoria.plantview.api.client.storage.StorageApiResponse;
import co.melnoria.storage.components.ProjectStorageManager;
import co.melnoria.storage.components.StorageManager;
import co.melnoria.storage.domain.Storage;
import co.melnoria.storage.domain.StorageElement;
import co.melnoria.storage.domain.StorageProject;

/**
 * Storage calls of the central server (element records, rights, storage settings) and the storage
 * managers built from those settings.
 */
public interface StorageApiClient {

	StorageApiResponse getElementList(String partitionKey, String projectId);

	StorageApiResponse storeElement(String partitionKey, StorageElement element);

	StorageApiResponse retrieveElement(String partitionKey, StorageElement element);

	StorageApiResponse cleanElement(String partitionKey, StorageElement element);

	/**
	 * The engines read the body of both permission checks as a Boolean and skip the element unless
	 * it is TRUE.
	 */
	StorageApiResponse canStoreElement(String partitionKey, StorageElement element);

	StorageApiResponse canRetrieveElement(String partitionKey, StorageElement element);

	ProjectStorageManager getProjectStorageManager(String partitionKey, StorageProject project);

	StorageManager getStorageManager(String partitionKey, Storage storage);
}
