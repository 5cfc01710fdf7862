/*
 * Previews a hotspot CSV without saving anything: each row is read, matched by title against
 * stored project hotspots and against earlier rows, and sorted into accepted or refused entries of
 * one HotspotPreviewResult. analyze builds the context, calls the subclass's prepare once, then
 * runs loop, which hands each row that passes the shared checks to the subclass's process for the
 * final decision. Stored hotspots and exclusions are loaded in the constructor, while the two
 * title maps fill as rows are read, so a handler serves one analyze call.
 */
package co.melnoria.plantview.local.components.hotspots.csv.preview;

import co.melnoria.components.errors.ThrowableUtils;
import co.melnoria.plantview.local.components.ProjectMerged;
import co.melnoria.plantview.local.components.hotspots.csv.reader.HotspotCSVReader;
import co.melnoria.plantview.local.components.hotspots.csv.reader.HotspotCSVReaderConfig;
import co.melnoria.plantview.local.components.hotspots.domain.ImportedHotspot;
import co.melnoria.plantview.local.components.hotspots.exceptions.ColumnIndexOutOfBoundException;
import co.melnoria.plantview.local.components.hotspots.exceptions.ImportedHotspotException;
import co.melnoria.plantview.local.components.hotspots.exceptions.NullRowException;
import co.melnoria.plantview.local.components.service.ProjectElementService;
import co.melnoria.projects.domain.Coords;
import co.melnoria.projects.domain.ProjectCompany;
import co.melnoria.projects.domain.ProjectHotspot;

import java.io.InputStream;
import java.math.BigDecimal;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public abstract class HotspotPreviewHandler {

	protected ProjectMerged merged;
	protected InputStream inputStream;
	protected HotspotCSVReaderConfig config;
	protected ProjectElementService elementService;
	
	protected Map<String, ProjectHotspot> existingHotspotsByTitle;
	protected Map<String, List<ProjectCompany>> hotspotExclusions;
	
	/**
	 * Maps a title to the hotspot id of the first file row that introduced it as a new hotspot, so
	 * later rows with that title get the same id.
	 */
	protected Map<String, String> newImportingHotspots = new HashMap<>();
	/**
	 * Maps a title to the reader counter of its first row; it is used only when titles must be
	 * unique.
	 */
	protected Map<String, Integer> importingHotspotTitles = new HashMap<>();
	
	protected HotspotPreviewResult previewResult = new HotspotPreviewResult();
	
	public HotspotPreviewHandler(ProjectMerged merged,  InputStream inputStream, HotspotCSVReaderConfig config, ProjectElementService elementService) {
		this.merged = merged;
		this.inputStream = inputStream;
		this.config = config;
		this.elementService = elementService;
		
		this.existingHotspotsByTitle = elementService.mapHotspotByTitle(merged);
		this.hotspotExclusions = Collections.emptyMap();
		
		// Without an exclusion id the map stays empty, so no stored hotspot is refused as
		// excluded.
		if (merged.getExclusionId() != null)
			this.hotspotExclusions = elementService.mapProjectHotspotExclusion(merged);
	}
	
	public HotspotPreviewResult analyze() {
		Throwable error = null;
		// A failure while building the reader, in prepare or outside the per-row handling ends the
		// run, but rows handled before it stay in the returned result next to the error.
		try {
			HotspotPreviewContext context = HotspotPreviewContext.newContext(merged, inputStream, config);
			prepare(context);
			loop(context);
		} catch(Throwable t) {
			error = t;
		} finally {
			if (error != null)
				previewResult.setError(error);
		}
		return previewResult;
	}

	private void loop(HotspotPreviewContext context) {
		
		HotspotCSVReader<ImportedHotspot> reader = context.getReader();
		
		ImportedHotspot hotspot = null;
		
		while (reader.hasNext()) {
			
			try {
			
				hotspot = reader.next();
				
				if (missingTitle(hotspot)) {
					previewResult.addImportedHotspotRefused(reader.getCounter(), hotspot, "No title");
					continue;
				}
				
				ProjectHotspot existingHotspot = existingHotspotsByTitle.get(hotspot.getTitle());
				hotspot.setExisting(existingHotspot != null);
				
				if (hotspot.isExisting()) {
				// update
					if (hotspotExclusions.containsKey(existingHotspot.getId().getHotspotId())) {
						previewResult.addImportedHotspotRefused(reader.getCounter(), hotspot, "Hotspot cannot be imported");
						continue;
					}
					
					// The row takes the stored hotspot's id, so it updates that hotspot instead of
					// creating one; when the notes column is skipped, the stored notes are kept.
					hotspot.setHotspotId(existingHotspot.getId().getHotspotId());
					
					if (context.skipNotesCol()) {
						hotspot.setNotes(existingHotspot.getNotes());
					}
				}
				else if (newImportingHotspots.containsKey(hotspot.getTitle())) {
					
					// Example: rows 3 and 7 are both titled A and have no stored match; row 3
					// records its id and row 7 receives that same id.
					hotspot.setHotspotId(newImportingHotspots.get(hotspot.getTitle()));
				}
				else {
					newImportingHotspots.put(hotspot.getTitle(), hotspot.getHotspotId());
				}
				
				// Continuing the example with unique titles, row 7 is refused and the message
				// cites the counter stored for row 3; the id map was already filled before this
				// check.
				if (context.uniqueTitle()) {
					if (importingHotspotTitles.containsKey(hotspot.getTitle())) {
						previewResult.addImportedHotspotRefused(reader.getCounter(), hotspot, "Existing hotspot in the csv file. Row number " + importingHotspotTitles.get(hotspot.getTitle()));
						continue;
					}
					
					importingHotspotTitles.put(hotspot.getTitle(), reader.getCounter());
				}
				
				// process may refuse the row itself and return false, and then the row is not
				// added as accepted.
				if (process(context, hotspot, reader.getCounter()))
					previewResult.addImportedHotspot(hotspot);
			}catch(Throwable error) {
				
				// Errors raised for one row become a refused entry for that row and the loop goes
				// on; a null row is skipped without any entry, and a throwable that is not an
				// ImportedHotspotException is refused with no row attached.
				if (error instanceof ImportedHotspotException) {
					ImportedHotspotException ihe = ImportedHotspotException.class.cast(error);
					ImportedHotspot current = ihe.getCurrent();
					String content = ihe.getContent(config.getDelimiter());
					if (ColumnIndexOutOfBoundException.class.isInstance(ihe)) {
						ColumnIndexOutOfBoundException cioobe = ColumnIndexOutOfBoundException.class.cast(ihe);
						previewResult.addImportedHotspotRefused(reader.getCounter(), ihe.getRow(), content, current, "Column index out of bound " + cioobe.getIndex() + " > " + cioobe.getSize());
					}
					else if (NullRowException.class.isInstance(ihe)) {
						continue;
					}
					else {
						
						// When ThrowableUtils.findInstanceOfCause returns a NumberFormatException,
						// the refusal names the column instead of printing the error.
						NumberFormatException numberFormatException = ThrowableUtils.findInstanceOfCause(error, NumberFormatException.class);
						
						if (numberFormatException != null) {
							
							previewResult.addImportedHotspotRefused(reader.getCounter(), ihe.getRow(), content, current, "Column " + ihe.getCol() + " is not a number");
						}
						else
							previewResult.addImportedHotspotRefused(reader.getCounter(), ihe.getRow(), content, current, error);
					}
				}
				else
					previewResult.addImportedHotspotRefused(reader.getCounter(), null, error);
			}
		}
	}

	private boolean missingTitle(ImportedHotspot hotspot) {
		if (hotspot.getTitle() == null || hotspot.getTitle().trim().isEmpty())
			return true;
		return false;
	}

	protected boolean equalCoords(Coords a, Coords b) {
		// Each value goes through doubleValue and BigDecimal.valueOf, and compareTo ignores scale,
		// so 1.0 and 1.00 match; only x and y are compared.
		return BigDecimal.valueOf(a.getX().doubleValue()).compareTo(BigDecimal.valueOf(b.getX().doubleValue())) == 0
				&& BigDecimal.valueOf(a.getY().doubleValue())
						.compareTo(BigDecimal.valueOf(b.getY().doubleValue())) == 0;
	}

	protected boolean equalCoordsFull(Coords a, Coords b) {
		// Also compares z, so (1, 2, 3) and (1, 2, 4) differ here although equalCoords treats them
		// as equal.
		return equalCoords(a, b) && BigDecimal.valueOf(a.getZ().doubleValue())
				.compareTo(BigDecimal.valueOf(b.getZ().doubleValue())) == 0;
	}
	
	/**
	 * Runs once per analyze call, before loop reads any row.
	 */
	protected abstract void prepare(HotspotPreviewContext context);
	/**
	 * Returns whether the row is accepted; ImportHotspotPreviewHandler records its own refusal
	 * before it returns false.
	 */
	protected abstract boolean process(HotspotPreviewContext context, ImportedHotspot hotspot, int counter);
}
