/*
 * Holds a project's selected preset id and the filter content as raw text. A factory sets only the
 * ids.
 */
package co.melnoria.projects.domain;

/**
 * The filter of a project (one per partition and project): the preset it points at and the filter
 * content as the page sends it (JSON text).
 */
public class ProjectFilter {

	private String projectId;
	private String presetId;
	private String filter;

	/**
	 * The filter text is left null, so a filter built here carries only the preset choice.
	 */
	public static ProjectFilter with(String projectId, String presetId) {
		ProjectFilter projectFilter = new ProjectFilter();
		projectFilter.projectId = projectId;
		projectFilter.presetId = presetId;
		return projectFilter;
	}

	public String getProjectId() { return projectId; }
	public void setProjectId(String projectId) { this.projectId = projectId; }
	public String getPresetId() { return presetId; }
	public void setPresetId(String presetId) { this.presetId = presetId; }
	public String getFilter() { return filter; }
	public void setFilter(String filter) { this.filter = filter; }

	@Override
	public String toString() {
		// The whole filter text is printed, so long filters make long log lines.
		return "ProjectFilter [projectId=" + projectId + ", presetId=" + presetId + ", filter=" + filter + "]";
	}
}
