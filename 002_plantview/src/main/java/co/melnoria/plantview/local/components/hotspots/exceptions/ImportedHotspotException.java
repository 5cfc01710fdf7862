/*
 * Unchecked exception that carries the context of a failed import row: the raw cells, and
 * optionally a column index, the cell content and the hotspot being built. Each constructor fills
 * a different subset, so any of these fields may be null. The getters cover that case: the joined
 * row is an empty string when there is no row, and the content falls back to the joined row.
 */
package co.melnoria.plantview.local.components.hotspots.exceptions;

import co.melnoria.plantview.local.components.hotspots.domain.ImportedHotspot;

import java.util.Optional;
import java.util.function.Function;
import java.util.stream.Collectors;
import java.util.stream.Stream;

public class ImportedHotspotException extends RuntimeException {

	protected ImportedHotspot current;
	protected String[] row;
	/**
	 * Integer rather than int, so an exception built without a column keeps null here instead of
	 * 0.
	 */
	protected Integer col;
	protected String content;

	public ImportedHotspot getCurrent() {
		return current;
	}

	public void setCurrent(ImportedHotspot current) {
		this.current = current;
	}

	public String[] getRow() {
		return row;
	}

	public String getJoinedRow(char delimiter) {
		return getJoinedRow(String.valueOf(delimiter));
	}

	/**
	 * Joins the cells in their order; for cells {a, b} and delimiter ; the result is a;b.
	 */
	public String getJoinedRow(String delimiter) {
		if (row != null) {
			return Stream.of(row).collect(Collectors.joining(delimiter));
		}
		return "";
	}

	public Integer getCol() {
		return col;
	}

	public String getContent() {
		return content;
	}

	/**
	 * The joined row is computed even when content is set. With content null, cells {a, b} and
	 * ';', the result is a;b. With content x, the result is x.
	 */
	public String getContent(char delimiter) {
		return Optional.ofNullable(content).map(Function.identity())
				.orElse(getJoinedRow(delimiter));
	}

	public ImportedHotspotException(String message, Throwable cause) {
		super(message, cause);
	}

	public ImportedHotspotException(String message, Throwable cause, String[] row) {
		super(message, cause);
		this.row = row;
	}

	public ImportedHotspotException(String message, Throwable cause,
			String[] row, ImportedHotspot current) {
		super(message, cause);
		this.row = row;
		this.current = current;
	}

	public ImportedHotspotException(String message, Throwable cause,
			String[] row, int col) {
		super(message, cause);
		this.row = row;
		this.col = col;
	}

	public ImportedHotspotException(String message, Throwable cause,
			String[] row, int col, String content) {
		super(message, cause);
		this.row = row;
		this.col = col;
		this.content = content;
	}

	public ImportedHotspotException(String message) {
		super(message);
	}

	public ImportedHotspotException(String message, String[] row) {
		super(message);
		this.row = row;
	}
}
