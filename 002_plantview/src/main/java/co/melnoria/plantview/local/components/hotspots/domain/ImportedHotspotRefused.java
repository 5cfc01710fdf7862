/*
 * Describes one CSV row that was not imported: its row number, raw fields, content text and cause.
 * When a parsed hotspot exists, it also carries that hotspot's values. The of factories copy id,
 * notes, title and x/y/z field by field. The five-argument overload sets the cause on top of the
 * four-argument one.
 */
package co.melnoria.plantview.local.components.hotspots.domain;

import java.util.Arrays;

/**
 * Classe per la segnalazione di un hotspot non importato per un certo motivo
 *
 */
public class ImportedHotspotRefused extends ImportedHotspot {
	
	private int rowNumber;

	private String cause;
	private String[] row;
	private String content;
	
	public int getRowNumber() {
		return rowNumber;
	}
	
	public void setRowNumber(int rowNumber) {
		this.rowNumber = rowNumber;
	}
	
	public void setCause(String cause) {
		this.cause = cause;
	}
	
	public String getCause() {
		return cause;
	}

	public String[] getRow() {
		return row;
	}

	public String getContent() {
		return content;
	}
	
	// Può esistere un hotspot nella riga ignorata in caso di duplicazione
	public boolean hasImportedHotspot() {
		// A refusal built with a null hotspot leaves title null and gives false, as does a hotspot
		// whose own title was null.
		return title != null;
	}
	
	public static ImportedHotspotRefused of(int rowNumber, String[] row, String content, ImportedHotspot importedHotspot) {
		ImportedHotspotRefused refuse = new ImportedHotspotRefused();
		refuse.rowNumber = rowNumber;
		// The array is kept by reference, so later changes to it are visible here.
		refuse.row = row;
		refuse.content = content;
		if (importedHotspot != null) {
			refuse.hotspotId = importedHotspot.hotspotId;
			refuse.notes = importedHotspot.notes;
			refuse.title = importedHotspot.title;
			refuse.x = importedHotspot.x;
			refuse.y = importedHotspot.y;
			refuse.z = importedHotspot.z;
		}
		return refuse;
	}
	
	public static ImportedHotspotRefused of(int rowNumber, String[] row, String content, ImportedHotspot importedHotspot, String cause) {
		ImportedHotspotRefused refuse = of(rowNumber, row, content, importedHotspot);
		refuse.cause = cause;
		return refuse;
	}
	
	@Override
	public String toString() {
		// Only cause and row are printed, each when non-null, while content and the hotspot fields
		// are left out.
		return "ImportedHotspotRefused [rowNumber=" + rowNumber + ", " 
				+ (cause != null ? "cause=" + cause + ", " : "") + (row != null ? "row=" + Arrays.toString(row) : "") + "]";
	}
	
}
