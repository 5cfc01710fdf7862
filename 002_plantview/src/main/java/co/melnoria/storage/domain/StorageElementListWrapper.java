/*
 * Plain holder pairing one storage project with a list of its storage elements. The setters keep
 * the references they are given, without copying the list or checking for null.
 */
package co.melnoria.storage.domain;

import java.util.List;

public class StorageElementListWrapper {

	private StorageProject storageProject;
	private List<StorageElement> elements;

	public StorageProject getStorageProject() {
		return storageProject;
	}

	public void setStorageProject(StorageProject storageProject) {
		this.storageProject = storageProject;
	}

	public List<StorageElement> getElements() {
		return elements;
	}

	public void setElements(List<StorageElement> elements) {
		this.elements = elements;
	}
}
