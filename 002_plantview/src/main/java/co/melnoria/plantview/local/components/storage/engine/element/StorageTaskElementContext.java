/*
 * Pairs the shared task context with one element, so per-element processors and transfer code get
 * both in a single argument; a new instance is created for each element processed.
 */
package co.melnoria.plantview.local.components.storage.engine.element;

import co.melnoria.plantview.local.components.storage.domain.StorageTaskElement;
import co.melnoria.plantview.local.components.storage.engine.StorageContext;

/**
 * One element of a running storage task, as seen by the per-element steps.
 */
public class StorageTaskElementContext {

	private final StorageContext context;
	private final StorageTaskElement element;

	public StorageTaskElementContext(StorageContext context, StorageTaskElement element) {
		this.context = context;
		this.element = element;
	}

	public StorageContext getContext() {
		return context;
	}

	public StorageTaskElement getElement() {
		return element;
	}
}
