/*
 * Serializable bean holding a project's base folder as a string, whether it is enabled, and when
 * it was created. getPath exposes the folder as a Path.
 */
package co.melnoria.plantview.local.components.domain;

import java.io.Serializable;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.Date;

/**
 * The base folder a local project lives in; the project's own folder path is resolved against it.
 */
public class ProjectPath implements Serializable {

	private static final long serialVersionUID = 1L;

	private String projectId;
	private String folder;
	/**
	 * A boxed Boolean, so besides true and false it is null until set.
	 */
	private Boolean enabled;
	private Date creationDate;

	public String getProjectId() {
		return projectId;
	}

	public void setProjectId(String projectId) {
		this.projectId = projectId;
	}

	public String getFolder() {
		return folder;
	}

	public void setFolder(String folder) {
		this.folder = folder;
	}

	/** The folder as a path; null without a folder. */
	public Path getPath() {
		// Builds a new Path on each call. Paths.get throws InvalidPathException for a string that
		// is not a valid path on this platform.
		return folder == null ? null : Paths.get(folder);
	}

	public Boolean getEnabled() {
		return enabled;
	}

	public void setEnabled(Boolean enabled) {
		this.enabled = enabled;
	}

	public Date getCreationDate() {
		return creationDate;
	}

	public void setCreationDate(Date creationDate) {
		this.creationDate = creationDate;
	}
}
