/*
 * Unchecked exception that carries only a message and has a fixed serial version id.
 */
package co.melnoria.plantview.local.components.hotspots.exceptions;

public class HotspotFileException extends RuntimeException {

	private static final long serialVersionUID = 1L;

	public HotspotFileException(String message) {
		super(message);
	}

}
