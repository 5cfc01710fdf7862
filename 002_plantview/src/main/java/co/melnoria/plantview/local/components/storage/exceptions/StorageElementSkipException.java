/*
 * An unchecked exception that carries the element to skip together with the message that element
 * ends with.
 */
package co.melnoria.plantview.local.components.storage.exceptions;

import co.melnoria.plantview.local.components.storage.domain.StorageTaskElement;

/**
 * Thrown by a storage step to skip one element (it ends SKIPPED with this message, not in error).
 */
public class StorageElementSkipException extends RuntimeException {

	private static final long serialVersionUID = 1L;

	/**
	 * Transient, so the element is not serialized with the exception and reads as null after
	 * deserialization.
	 */
	private final transient StorageTaskElement element;

	public StorageElementSkipException(StorageTaskElement element, String message) {
		super(message);
		this.element = element;
	}

	public StorageTaskElement getElement() {
		return element;
	}
}
