/*
 * Immutable value for one point read from a grid file: the cell it came from and its x, y, z
 * coordinates, all set once in the constructor.
 */
package co.melnoria.e57.spi;

/**
 * A measured point: its grid cell (row, column; -1 when not from a grid) and cartesian coordinates.
 */
public class P {
	/**
	 * Row and column are stored exactly as given, because the constructor does no range check, so
	 * -1 or any other value passes through.
	 */
	private final int row;
	private final int column;
	private final float cartesianX;
	private final float cartesianY;
	private final float cartesianZ;

	public P(int row, int column, float x, float y, float z) {
		this.row = row;
		this.column = column;
		this.cartesianX = x;
		this.cartesianY = y;
		this.cartesianZ = z;
	}

	public int getRow() { return row; }
	public int getColumn() { return column; }
	public float getCartesianX() { return cartesianX; }
	public float getCartesianY() { return cartesianY; }
	public float getCartesianZ() { return cartesianZ; }

	@Override
	public String toString() {
		return "P[" + row + "," + column + "](" + cartesianX + ", " + cartesianY + ", " + cartesianZ + ")";
	}
}
