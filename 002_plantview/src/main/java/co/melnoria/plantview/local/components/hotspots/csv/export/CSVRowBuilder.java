/*
 * Collects a row as a mutable list of cell strings that the CSV writer receives through toArray.
 * The append methods return this so calls can be chained, and a null value becomes a null cell.
 * Doubles are converted with BigDecimal.valueOf, which avoids binary expansions: 0.1 is written as
 * "0.1". With a scale the value is rounded HALF_UP, so 2.345 at scale 2 becomes "2.35".
 */
package co.melnoria.plantview.local.components.hotspots.csv.export;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.util.ArrayList;
import java.util.List;
import java.util.Optional;

public class CSVRowBuilder implements Cloneable {

	private final List<String> buffer;

	public CSVRowBuilder() {
		this.buffer = new ArrayList<>();
	}

	/**
	 * Copies the list, so later appends never touch the caller's list.
	 */
	public CSVRowBuilder(List<String> initialBuffer) {
		this.buffer = new ArrayList<>(initialBuffer);
	}

	/**
	 * Copies the buffer, which lets clones grow on their own; the export handlers rely on this to
	 * reuse a common prefix.
	 */
	public CSVRowBuilder(CSVRowBuilder csvRow) {
		this.buffer = new ArrayList<>(csvRow.buffer);
	}

	public static CSVRowBuilder empty() {
		return new CSVRowBuilder();
	}

	public static CSVRowBuilder from(List<String> initialBuffer) {
		return new CSVRowBuilder(initialBuffer);
	}

	public static CSVRowBuilder from(CSVRowBuilder csvRow) {
		return new CSVRowBuilder(csvRow);
	}

	public CSVRowBuilder append() {
		return append((String) null);
	}

	public CSVRowBuilder append(String value) {
		buffer.add(value);
		return this;
	}

	public CSVRowBuilder append(Double value) {
		buffer.add(doubleToString(value));
		return this;
	}
	
	public CSVRowBuilder append(Double value, int scale) {
		buffer.add(doubleToString(value, scale));
		return this;
	}

	public String[] toArray() {
		return buffer.toArray(new String[buffer.size()]);
	}
	
	private String doubleToString(Double number, int scale) { 
		return Optional.ofNullable(number)
				.map(n -> BigDecimal.valueOf(n).setScale(scale, RoundingMode.HALF_UP).toString())
				.orElse(null);
	}

	private String doubleToString(Double number) { 
		return Optional.ofNullable(number)
				.map(n -> BigDecimal.valueOf(n).toString())
				.orElse(null);
	}

	/**
	 * Uses the copy constructor instead of super.clone, so the copy gets its own list.
	 */
	@Override
	protected CSVRowBuilder clone() {
		return new CSVRowBuilder(this);
	}

	@Override
	public String toString() {
		return "CSVRow [" + (buffer != null ? "buffer=" + buffer : "") + "]";
	}
}
