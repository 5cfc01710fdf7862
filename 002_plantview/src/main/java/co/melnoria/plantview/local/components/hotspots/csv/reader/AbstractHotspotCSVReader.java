/*
 * Pulls String[] rows from an iterator that the subclass sets and turns each one into an
 * ImportedHotspot. The config decides which columns are read and whether notes and x, y and z are
 * read at all. hasNext consumes the skipped rows, so it must run before each next. counter counts
 * every row consumed, skipped or returned, while returned is checked against the row limit.
 */
package co.melnoria.plantview.local.components.hotspots.csv.reader;

import co.melnoria.components.jdbc.factory.UUIDFactory;
import co.melnoria.plantview.local.components.hotspots.domain.ImportedHotspot;
import co.melnoria.plantview.local.components.hotspots.exceptions.ColumnIndexOutOfBoundException;
import co.melnoria.plantview.local.components.hotspots.exceptions.ImportedHotspotException;
import co.melnoria.plantview.local.components.hotspots.exceptions.NullRowException;

import java.util.Iterator;

/**
 * Maps CSV rows to hotspots through the config's 1-based columns. The first rowSkip rows are
 * skipped and at most rowLimit rows are returned; getCounter() is the file row number of the
 * last row read. Each row gets a new hotspot id.
 */
public abstract class AbstractHotspotCSVReader implements HotspotCSVReader<ImportedHotspot> {

	protected final HotspotCSVReaderConfig config;
	/** Set by the subclass constructor. */
	protected Iterator<String[]> iterator;
	protected int counter;
	protected int returned;

	public AbstractHotspotCSVReader(HotspotCSVReaderConfig config) {
		this.config = config;
	}

	@Override
	public boolean hasNext() {
		// Skipping is lazy. With rowSkip 2, the first hasNext consumes two rows and leaves counter
		// at 2; later calls skip nothing more.
		while (counter < config.getRowSkip() && iterator.hasNext()) {
			counter++;
			iterator.next();
		}
		return returned < config.getRowLimit() && iterator.hasNext();
	}

	@Override
	public ImportedHotspot next() {
		// Both counts rise before the read. With rowSkip 2, the first returned row leaves counter
		// at 3 and returned at 1.
		counter++;
		returned++;
		String[] row = iterator.next();
		if (row == null) throw new NullRowException();
		ImportedHotspot hotspot = new ImportedHotspot();
		hotspot.setHotspotId(UUIDFactory.significantBits());
		String title = cell(row, config.getTitleCol());
		// The title is trimmed only when present; a null cell stays null.
		hotspot.setTitle(title == null ? null : title.trim());
		if (config.processNotes()) hotspot.setNotes(cell(row, config.getNotesCol()));
		if (config.processXCol()) hotspot.setX(number(row, config.getxCol(), hotspot));
		if (config.processYCol()) hotspot.setY(number(row, config.getyCol(), hotspot));
		if (config.processZCol()) hotspot.setZ(number(row, config.getzCol(), hotspot));
		return hotspot;
	}

	@Override
	public int getCounter() {
		return counter;
	}

	protected String cell(String[] row, int col) {
		// 1-based: col 1 reads row[0]. Zero, negative values or a col past the row length throw
		// with the row length, the col and the row.
		if (col < 1 || col > row.length) throw new ColumnIndexOutOfBoundException(row.length, col, row);
		return row[col - 1];
	}

	/**
	 * A blank cell gives null; text that is not a number fails with the column and the hotspot
	 * read so far.
	 */
	protected Double number(String[] row, int col, ImportedHotspot current) {
		String value = cell(row, col);
		if (value == null || value.trim().isEmpty()) return null;
		try {
			return Double.valueOf(value.trim());
		} catch (NumberFormatException e) {
			ImportedHotspotException error = new ImportedHotspotException(e.getMessage(), e, row, col, value);
			error.setCurrent(current);
			throw error;
		}
	}
}
