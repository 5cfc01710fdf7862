/*
 * Pairs a 3D reference key with the Position at which the referenced element appears.
 */
package co.melnoria.projects.domain;

/**
 * Where a referenced element is placed in the 3D view of another element.
 */
public class ProjectElement3DPosition {

	/**
	 * The key starts as an empty id, so callers can fill it through getId() without creating one
	 * first.
	 */
	private ProjectElement3DId id = new ProjectElement3DId();
	private Position position;

	public ProjectElement3DId getId() { return id; }
	public void setId(ProjectElement3DId id) { this.id = id; }
	public Position getPosition() { return position; }
	public void setPosition(Position position) { this.position = position; }
}
