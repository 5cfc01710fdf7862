/*
 * Holds a named preset string stored per project; listProjectPreset filters presets by Type, and
 * the repository writes them through the insert, bulk insert and update preset methods.
 */
package co.melnoria.projects.domain;

public class ProjectPreset {

	public enum Type {
		P
	}

	private String id;
	private String projectId;
	private Type type;
	private String name;
	private String preset;

	public String getId() { return id; }
	public void setId(String id) { this.id = id; }
	public String getProjectId() { return projectId; }
	public void setProjectId(String projectId) { this.projectId = projectId; }
	public Type getType() { return type; }
	public void setType(Type type) { this.type = type; }
	public String getName() { return name; }
	public void setName(String name) { this.name = name; }
	public String getPreset() { return preset; }
	public void setPreset(String preset) { this.preset = preset; }

	@Override
	public String toString() {
		// Leaves out the preset text, so logs show only which preset this is.
		return getClass().getSimpleName() + " [id=" + id + ", projectId=" + projectId + ", type=" + type + ", name=" + name + "]";
	}
}
