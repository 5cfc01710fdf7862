/*
 * Serializable bean recording an import: the project id, the package file name and the import
 * date. Each field is null until its setter is called.
 */
package co.melnoria.plantview.local.components.domain;

import java.io.Serializable;
import java.util.Date;

/**
 * Records that a local project came from a package file.
 */
public class ProjectImport implements Serializable {

	private static final long serialVersionUID = 1L;

	private String projectId;
	private String fileName;
	private Date importDate;

	public String getProjectId() {
		return projectId;
	}

	public void setProjectId(String projectId) {
		this.projectId = projectId;
	}

	public String getFileName() {
		return fileName;
	}

	public void setFileName(String fileName) {
		this.fileName = fileName;
	}

	public Date getImportDate() {
		return importDate;
	}

	/**
	 * The Date is stored and returned as the same instance, so changing it outside this bean also
	 * changes the record.
	 */
	public void setImportDate(Date importDate) {
		this.importDate = importDate;
	}
}
