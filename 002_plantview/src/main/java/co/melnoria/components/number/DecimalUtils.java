/*
 * Both checks convert through BigDecimal.valueOf, which uses the shortest decimal text of each
 * double.
 */
package co.melnoria.components.number;

import java.math.BigDecimal;

/**
 * Exact comparisons of decimal values; a null operand compares as false.
 */
public final class DecimalUtils {

	private DecimalUtils() {
	}

	public static boolean isLessThan(Double a, Double b) {
		// NaN or an infinity makes BigDecimal.valueOf throw NumberFormatException.
		return a != null && b != null && BigDecimal.valueOf(a).compareTo(BigDecimal.valueOf(b)) < 0;
	}

	public static boolean isGreaterThan(Double a, Double b) {
		return a != null && b != null && BigDecimal.valueOf(a).compareTo(BigDecimal.valueOf(b)) > 0;
	}
}
