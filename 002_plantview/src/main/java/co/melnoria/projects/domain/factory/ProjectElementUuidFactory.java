/*
 * Makes ids for new project elements by pairing the given project id with a random UUID string.
 */
package co.melnoria.projects.domain.factory;

import co.melnoria.projects.domain.BaseProjectElement.ProjectElementId;

import java.util.UUID;

/**
 * New ids for project tree nodes: a fresh random uuid in the given project.
 */
public final class ProjectElementUuidFactory {

	private ProjectElementUuidFactory() {
	}

	public static ProjectElementId projectElementId(String projectId) {
		// Draws a fresh random UUID on each call, so repeated calls for the same project give
		// distinct ids with overwhelming likelihood.
		return ProjectElementId.of(projectId, UUID.randomUUID().toString());
	}
}
