/*
 * An unchecked exception whose message is the server's message when a response with one is given,
 * and a fixed text otherwise.
 */
package co.melnoria.plantview.local.components.storage.exceptions;

import co.melnoria.plantview.api.client.storage.StorageApiResponse;

/**
 * No storage manager can be built for a storage (unknown protocol or settings refused by the
 * server); the server's answer, when any, is kept.
 */
public class StorageManagerUnavailableException extends RuntimeException {

	private static final long serialVersionUID = 1L;

	private final StorageApiResponse apiResponse;

	public StorageManagerUnavailableException() {
		// With no server answer, getApiResponse() returns null and the fixed message is used.
		this(null);
	}

	public StorageManagerUnavailableException(StorageApiResponse apiResponse) {
		// Example: a response whose getMessage() is null still gives "Storage manager
		// unavailable", but the response itself is kept for getApiResponse().
		super(apiResponse == null || apiResponse.getMessage() == null ? "Storage manager unavailable" : apiResponse.getMessage());
		this.apiResponse = apiResponse;
	}

	public StorageApiResponse getApiResponse() {
		return apiResponse;
	}
}
