/*
 * Unchecked exception built from a message, with or without an underlying cause; the locations
 * service throws it when a requested hotspot does not exist.
 */
package co.melnoria.plantview.local.components.hotspots.exceptions;

public class HotspotSpatialException extends RuntimeException {

	public HotspotSpatialException(String message, Throwable cause) {
		super(message, cause);
	}

	public HotspotSpatialException(String message) {
		super(message);
	}

}
