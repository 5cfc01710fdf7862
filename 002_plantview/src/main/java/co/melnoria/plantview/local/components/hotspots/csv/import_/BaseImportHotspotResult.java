/*
 * Carries the outcome of one hotspot import: inserted and updated counts on success, or a printed
 * error on failure, with code telling the two apart.
 */
package co.melnoria.plantview.local.components.hotspots.csv.import_;

import co.melnoria.components.errors.ThrowableUtils;

public class BaseImportHotspotResult {

	protected int code;
	protected String error;

	protected long inserted;
	protected long updated;

	public int getCode() {
		return code;
	}

	public String getError() {
		return error;
	}

	public long getInserted() {
		return inserted;
	}

	public long getUpdated() {
		return updated;
	}
	
	public BaseImportHotspotResult(long inserted, long updated) {
		this.code = 0;
		this.inserted = inserted;
		this.updated = updated;
	}

	public BaseImportHotspotResult(Throwable error) {
		// A failure result sets code 12 and leaves both counts at zero.
		this.code = 12;
		this.error = ThrowableUtils.prettyPrint(error);
	}
}
