/*
 * Import-row exception whose message, row, column and content are all left null.
 */
package co.melnoria.plantview.local.components.hotspots.exceptions;

public class NullRowException extends ImportedHotspotException {

	public NullRowException() {
		super(null);
	}

}
