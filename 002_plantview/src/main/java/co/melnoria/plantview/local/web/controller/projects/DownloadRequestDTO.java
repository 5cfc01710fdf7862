/*
 * Carries the fields of a project download request and derives decisions from them. The reason
 * string selects local deletion and path deletion, refresh combined with redirectSwitch selects
 * the redirect target, and useOrigin gates the origin id.
 */
package co.melnoria.plantview.local.web.controller.projects;

import co.melnoria.projects.data.movement.ImportType;

public class DownloadRequestDTO {

	private String projectId;
	private boolean refresh;
	private String reason;
	private String projectPath;
	private String redirectSwitch;
	private boolean useOrigin;
	private ProjectOriginDTO origin;
	/**
	 * Defaults to REPLACE, so a request that never sets an import type still has one.
	 */
	private ImportType importType = ImportType.REPLACE;

	public String getProjectId() {
		return projectId;
	}

	public void setProjectId(String projectId) {
		this.projectId = projectId;
	}

	public boolean isRefresh() {
		return refresh;
	}

	public void setRefresh(boolean refresh) {
		this.refresh = refresh;
	}

	public String getReason() {
		return reason;
	}

	public void setReason(String reason) {
		this.reason = reason;
	}

	public String getProjectPath() {
		return projectPath;
	}

	public void setProjectPath(String projectPath) {
		this.projectPath = projectPath;
	}

	public String getRedirectSwitch() {
		return redirectSwitch;
	}

	public void setRedirectSwitch(String redirectSwitch) {
		this.redirectSwitch = redirectSwitch;
	}

	public boolean isUseOrigin() {
		return useOrigin;
	}

	public void setUseOrigin(boolean useOrigin) {
		this.useOrigin = useOrigin;
	}

	public ProjectOriginDTO getOrigin() {
		return origin;
	}

	public void setOrigin(ProjectOriginDTO origin) {
		this.origin = origin;
	}

	public ImportType getImportType() {
		return importType;
	}

	public void setImportType(ImportType importType) {
		this.importType = importType;
	}

	/**
	 * True for "delete", "delete_all" or "obsolete", and false for a null reason. Every reason
	 * that makes isDeletePath true also makes this true, since its values are a subset of these.
	 */
	public boolean isDeleteLocally() {
		return reason != null ?
				reason.equals("delete") ||
						reason.equals("delete_all") ||
						reason.equals("obsolete") :
				false;
	}

	public boolean isDeletePath() {
		return reason != null ?
				reason.equals("delete_all") ||
						reason.equals("obsolete") :
				false;
	}

	/**
	 * Both redirect checks require refresh, so refresh false with redirectSwitch "download" gives
	 * false. Comparing from the literal keeps a null switch from throwing.
	 */
	public boolean isRedirectDownload() {
		return refresh && "download".equals(redirectSwitch);
	}

	public boolean isRedirectList() {
		return refresh && "list".equals(redirectSwitch);
	}

	/**
	 * Returns null when useOrigin is off, even if an origin object is set.
	 */
	public String getOriginId() {
		return useOrigin && origin != null ? origin.getId() : null;
	}

}
