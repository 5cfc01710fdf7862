/*
 * Maps each unit to a number of decimal places of a metre and formats values to that many places.
 */
package co.melnoria.e57;

import java.math.BigDecimal;
import java.math.RoundingMode;

/**
 * Rounding of metre values to a unit.
 */
public enum Scale {
	METER(0), DECIMETER(1), CENTIMETER(2), MILLIMETER(3);

	private final int decimals;

	Scale(int decimals) {
		this.decimals = decimals;
	}

	/** The value in metres rounded half-up to this unit, e.g. DECIMETER 12.34f gives "12.3". */
	public String getScaledString(float meters) {
		// Going through Float.toString keeps the short decimal form, e.g. 0.1f stays 0.1 instead
		// of 0.100000001...; toPlainString avoids exponent form, and MILLIMETER with 1.0f gives
		// "1.000".
		return new BigDecimal(Float.toString(meters)).setScale(decimals, RoundingMode.HALF_UP).toPlainString();
	}
}
