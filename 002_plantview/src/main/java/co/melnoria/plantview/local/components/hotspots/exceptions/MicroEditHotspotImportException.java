/*
 * Unchecked exception that carries a single message and a fixed serial version id.
 */
package co.melnoria.plantview.local.components.hotspots.exceptions;

public class MicroEditHotspotImportException extends RuntimeException {

	private static final long serialVersionUID = 1L;

	public MicroEditHotspotImportException(String message) {
		super(message);
	}

}
