/*
 * A plain bean with one mutable id, filled through its setter when a request is bound and read
 * back through its getter.
 */
package co.melnoria.plantview.local.web.controller.projects;

/** The origin project chosen in a download request (form field origin.id). */
public class ProjectOriginDTO {

	private String id;

	public String getId() {
		return id;
	}

	public void setId(String id) {
		this.id = id;
	}

}
