/*
 * Adds no fields or behaviour to Project. The editor form gets its own type while keeping the same
 * properties and serialization.
 */
package co.melnoria.projects.api.domain;

import co.melnoria.projects.domain.Project;

/**
 * Project fields sent by the editor page and forwarded to the central server (id null = create).
 */
public class ProjectForm extends Project {

	private static final long serialVersionUID = 1L;
}
