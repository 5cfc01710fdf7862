/*
 * Signals a missing storage path, with the path as the message, so callers can tell it apart from
 * other IOExceptions.
 */
package co.melnoria.storage.components.exceptions;

import java.io.FileNotFoundException;

/**
 * A file or folder missing on the storage server.
 */
public class StorageFileNotFoundException extends FileNotFoundException {

	private static final long serialVersionUID = 1L;

	public StorageFileNotFoundException(String path) {
		super(path);
	}
}
