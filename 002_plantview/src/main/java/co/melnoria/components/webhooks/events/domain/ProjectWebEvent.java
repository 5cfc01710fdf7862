/*
 * An event about one project: the enum says what changed and projectId names the project, while
 * timestamp and payload come from WebEvent. toString prints the timestamp in hex through
 * timestampToHex.
 */
package co.melnoria.components.webhooks.events.domain;

public class ProjectWebEvent extends WebEvent {

	private static final long serialVersionUID = 1L;

	public enum Type {
		PUBLISH, WRITER_CHANGE, OWNER_CHANGE, SHARE_CHANGE, DELETE, STORAGE_UPLOAD
	}

	private Type type;
	private String projectId;

	public Type getType() {
		return type;
	}

	public void setType(Type type) {
		this.type = type;
	}

	public String getProjectId() {
		return projectId;
	}

	public void setProjectId(String projectId) {
		this.projectId = projectId;
	}

	@Override
	public String toString() {
		return "ProjectWebEvent [type=" + type + ", projectId=" + projectId + ", timestamp=" + timestampToHex() + "]";
	}

}
