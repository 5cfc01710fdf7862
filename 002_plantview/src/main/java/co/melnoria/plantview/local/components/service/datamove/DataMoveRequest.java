/*
 * Carries a project id and an ImportType between callers as a plain bean.
 */
package co.melnoria.plantview.local.components.service.datamove;

import co.melnoria.projects.data.movement.ImportType;

public class DataMoveRequest {

	protected String projectId;
	protected ImportType importType;

	public String getProjectId() {
		return projectId;
	}

	public void setProjectId(String projectId) {
		this.projectId = projectId;
	}

	public ImportType getImportType() {
		return importType;
	}

	public void setImportType(ImportType importType) {
		this.importType = importType;
	}

	@Override
	public String toString() {
		// Any null field is left out, so a request with neither field set prints as
		// DataMoveRequest [].
		return "DataMoveRequest ["
				+ (projectId != null ? "projectId=" + projectId + ", " : "")
				+ (importType != null ? "importType=" + importType : "") + "]";
	}

}
