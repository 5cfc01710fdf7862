/*
 * Extends the base task element key with a scene id, so the scenes of one bucket element get
 * distinct keys. with fills the inherited fields and the scene. equals, hashCode and toString add
 * the scene to what the base class computes.
 */
package co.melnoria.plantview.local.components.recapconverter.domain;

import co.melnoria.tasks.domain.util.TaskElementId;

import java.util.Objects;

/**
 * Key of a RECAPCONV task element: the RECAP bucket element and the id of the scene inside it.
 */
public class RecapConverterTaskElementId extends TaskElementId {

	private String sceneId;

	public static RecapConverterTaskElementId with(String taskId, String projectId, String bucketHash, String bucketElementHash, String sceneId) {
		RecapConverterTaskElementId id = new RecapConverterTaskElementId();
		id.setTaskId(taskId);
		id.setProjectId(projectId);
		id.setBucketHash(bucketHash);
		id.setBucketElementHash(bucketElementHash);
		id.sceneId = sceneId;
		return id;
	}

	public String getSceneId() {
		return sceneId;
	}

	public void setSceneId(String sceneId) {
		this.sceneId = sceneId;
	}

	@Override
	public boolean equals(Object o) {
		// The scene ids are compared null-safely after the base fields match.
		return super.equals(o) && Objects.equals(sceneId, ((RecapConverterTaskElementId) o).sceneId);
	}

	@Override
	public int hashCode() {
		// Mixes the scene into the base hash with the usual multiplier of 31, so equal ids hash
		// alike.
		return 31 * super.hashCode() + Objects.hashCode(sceneId);
	}

	@Override
	public String toString() {
		// Appends "/" and the scene id, giving something like "<base>/scene1".
		return super.toString() + "/" + sceneId;
	}
}
