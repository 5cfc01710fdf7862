/*
 * Plain bean that ties a storage project id and a project id to a storage and a data path. It
 * makes no checks, so every field stays null until it is set.
 */
package co.melnoria.storage.domain;

/**
 * A project on its company storage: the project's files sit in folder dataPath (relative to the
 * storage root folder).
 */
public class StorageProject {

	private String id;
	private String projectId;
	private String dataPath;
	private Storage storage;

	public String getId() {
		return id;
	}

	public void setId(String id) {
		this.id = id;
	}

	public String getProjectId() {
		return projectId;
	}

	public void setProjectId(String projectId) {
		this.projectId = projectId;
	}

	public String getDataPath() {
		return dataPath;
	}

	public void setDataPath(String dataPath) {
		this.dataPath = dataPath;
	}

	public Storage getStorage() {
		return storage;
	}

	public void setStorage(Storage storage) {
		this.storage = storage;
	}
}
