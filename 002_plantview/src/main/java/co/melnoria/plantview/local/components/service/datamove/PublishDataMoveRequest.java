/*
 * Data-move request that adds a free-text message to the inherited project id and import type.
 */
package co.melnoria.plantview.local.components.service.datamove;

public class PublishDataMoveRequest extends DataMoveRequest {

	private String message;

	public String getMessage() {
		return message;
	}

	public void setMessage(String message) {
		this.message = message;
	}

	@Override
	public String toString() {
		// Null fields are left out of the text rather than printed as null.
		return "PublishDataMoveRequest ["
				+ (projectId != null ? "projectId=" + projectId + ", " : "")
				+ (importType != null ? "importType=" + importType + ", " : "")
				+ (message != null ? "message=" + message : "") + "]";
	}
}
