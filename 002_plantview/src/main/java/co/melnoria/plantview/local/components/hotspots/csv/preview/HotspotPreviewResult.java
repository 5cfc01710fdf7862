/*
 * Collects a preview's outcome: accepted hotspots, refused rows with their reasons, and at most
 * one run-level error. Both lists are created empty in the constructor and grow only through the
 * add methods.
 */
package co.melnoria.plantview.local.components.hotspots.csv.preview;

import co.melnoria.components.errors.ThrowableUtils;
import co.melnoria.plantview.local.components.hotspots.domain.ImportedHotspot;
import co.melnoria.plantview.local.components.hotspots.domain.ImportedHotspotRefused;

import java.util.ArrayList;
import java.util.List;

public class HotspotPreviewResult {
	
	protected List<ImportedHotspotRefused> refused;
	protected List<ImportedHotspot> imported;

	protected Throwable error;

	public void addImportedHotspot(ImportedHotspot importedHotspot) {
		imported.add(importedHotspot);
	}

	public void addImportedHotspotRefused(int rowNumber, String[] row, String content, ImportedHotspot refuse) {
		// This overload records no cause, while the others pass one as text.
		refused.add(ImportedHotspotRefused.of(rowNumber, row, content, refuse));
	}

	public void addImportedHotspotRefused(int rowNumber, ImportedHotspot refuse, Throwable error) {
		// The Throwable overloads turn the error into short text with
		// ThrowableUtils.prettyPrintShort before storing, so a refused entry keeps a message, not
		// the throwable.
		addImportedHotspotRefused(rowNumber, null, null, refuse, ThrowableUtils.prettyPrintShort(error, false));
	}

	public void addImportedHotspotRefused(int rowNumber, String[] row, String content, ImportedHotspot refuse,
			Throwable error) {
		addImportedHotspotRefused(rowNumber, row, content, refuse, ThrowableUtils.prettyPrintShort(error, false));
	}

	public void addImportedHotspotRefused(int rowNumber, ImportedHotspot refuse, String cause) {
		// Row and content are stored as null when the caller has no raw row, as for missing-title
		// and exclusion refusals.
		refused.add(ImportedHotspotRefused.of(rowNumber, null, null, refuse, cause));
	}

	public void addImportedHotspotRefused(int rowNumber, String[] row, String content, ImportedHotspot refuse,
			String cause) {
		refused.add(ImportedHotspotRefused.of(rowNumber, row, content, refuse, cause));
	}

	public List<ImportedHotspotRefused> getRefused() {
		return refused;
	}

	public List<ImportedHotspot> getImported() {
		return imported;
	}

	public Throwable getError() {
		return error;
	}

	public void setError(Throwable error) {
		this.error = error;
	}

	public boolean hasError() {
		// Reflects only the run-level error; refused rows do not count.
		return error != null;
	}

	public boolean noError() {
		return !hasError();
	}
	
	public HotspotPreviewResult() {
		this.refused = new ArrayList<>();
		this.imported = new ArrayList<>();
	}
}
