/*
 * Holds a point as three nullable Doubles. It can report whether all, or none, of the axes are
 * set, and it can round them in place. Equality and hashing compare the boxed values, so a Coords
 * works as a set or map key while no setter or round call changes it.
 */
package co.melnoria.projects.domain;

import java.io.Serializable;
import java.math.BigDecimal;
import java.math.RoundingMode;
import java.util.Objects;

/**
 * Cartesian coordinates (x, y, z) in the scan/project space.
 */
public class Coords implements Serializable {

	private static final long serialVersionUID = 1L;

	private Double x;
	private Double y;
	private Double z;

	/**
	 * The primitive arguments are autoboxed, so a Coords built here always passes isFull().
	 */
	public static Coords of(double x, double y, double z) {
		Coords c = new Coords();
		c.x = x;
		c.y = y;
		c.z = z;
		return c;
	}

	/**
	 * All three axes are null, so isEmpty() is true. A Coords with only some axes set is neither
	 * full nor empty.
	 */
	public static Coords empty() {
		return new Coords();
	}

	public Double getX() { return x; }
	public void setX(Double x) { this.x = x; }
	public Double getY() { return y; }
	public void setY(Double y) { this.y = y; }
	public Double getZ() { return z; }
	public void setZ(Double z) { this.z = z; }

	public boolean isFull() {
		return x != null && y != null && z != null;
	}

	public boolean isEmpty() {
		return x == null && y == null && z == null;
	}

	/**
	 * Rounds the set values in place to the given number of decimals (half up) and returns this.
	 */
	public Coords round(int decimals) {
		// Each axis is rounded on its own, so null axes stay null and the object stays partly
		// filled.
		x = round(x, decimals);
		y = round(y, decimals);
		z = round(z, decimals);
		return this;
	}

	private static Double round(Double value, int decimals) {
		// Null, NaN and infinite values are returned unchanged, because BigDecimal.valueOf throws
		// NumberFormatException for NaN and infinity.
		if (value == null || value.isNaN() || value.isInfinite()) return value;
		// BigDecimal.valueOf goes through Double.toString, so 1.235 with 2 decimals becomes 1.24
		// rather than the 1.23 that the binary value would give.
		return BigDecimal.valueOf(value).setScale(decimals, RoundingMode.HALF_UP).doubleValue();
	}

	@Override
	public boolean equals(Object o) {
		if (this == o) return true;
		if (!(o instanceof Coords)) return false;
		Coords other = (Coords) o;
		// Objects.equals uses Double.equals, so NaN matches NaN and 0.0 does not match -0.0.
		return Objects.equals(x, other.x) && Objects.equals(y, other.y) && Objects.equals(z, other.z);
	}

	@Override
	public int hashCode() { return Objects.hash(x, y, z); }

	@Override
	public String toString() { return "Coords [x=" + x + ", y=" + y + ", z=" + z + "]"; }
}
