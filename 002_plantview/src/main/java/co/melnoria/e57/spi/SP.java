/*
 * Pairs a panorama pixel position with the point found there, if any; a null Optional passed in is
 * stored as empty, so getP never returns null.
 */
package co.melnoria.e57.spi;

import java.util.Optional;

/**
 * One cell of a surface read: its position and the point measured there, if any.
 */
public class SP {
	private final int row;
	private final int column;
	private final Optional<P> p;

	public SP(int row, int column, Optional<P> p) {
		this.row = row;
		this.column = column;
		this.p = p == null ? Optional.empty() : p;
	}

	public int getRow() { return row; }
	public int getColumn() { return column; }
	public Optional<P> getP() { return p; }
}
