/*
 * Element-level task audit that adds the id of the scene handled.
 */
package co.melnoria.components.auditing.domain;

public class AuditRecapConverterElement extends AuditTaskElement {

	private String sceneId;

	public void setSceneId(String sceneId) {
		this.sceneId = sceneId;
	}
}
