/*
 * Binary unit conversion; e.g. giga(2) gives 2147483648.
 */
package co.melnoria.components.number;

public final class ByteSizes {

	private ByteSizes() {
	}

	/**
	 * Gigabytes (binary, 1024^3) to bytes.
	 */
	public static long giga(long gigabytes) {
		return gigabytes * 1024L * 1024L * 1024L;
	}
}
