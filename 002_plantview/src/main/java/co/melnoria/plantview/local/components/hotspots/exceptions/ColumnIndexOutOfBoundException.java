/*
 * Signals that a row was probed at a column index past its column count, keeping the count, the
 * index and the row itself.
 */
package co.melnoria.plantview.local.components.hotspots.exceptions;

public class ColumnIndexOutOfBoundException extends ImportedHotspotException {

	private int colsLength;
	private int index;

	public int getSize() {
		return colsLength;
	}

	public int getIndex() {
		return index;
	}

	public ColumnIndexOutOfBoundException(int colsLength, int index, String[] row) {
		// For a three-column row probed at index 5, the message reads cols.length=3, index=5.
		super("cols.length=" + colsLength + ", index=" + index, row);
		this.colsLength = colsLength;
		this.index = index;
	}

}
