/*
 * Every getter goes through get and then converts: a number by narrowing it, anything else by
 * parsing its trimmed text.
 */
package co.melnoria.components.jdbc.ibatis;

import java.util.Map;

/**
 * Typed reads of the column map of a MyBatis row. Column names are matched exactly first, then
 * ignoring case (the database reports unquoted labels in upper case).
 */
public final class ResultObjectMapUtils {

	private ResultObjectMapUtils() {
	}

	private static Object get(Map<String, ?> row, String column) {
		if (row == null) {
			return null;
		}
		Object value = row.get(column);
		// A key that is present with a null value returns null without the case-insensitive scan;
		// only an absent key triggers the scan, and the first match in iteration order wins.
		if (value == null && !row.containsKey(column)) {
			for (Map.Entry<String, ?> e : row.entrySet()) {
				if (e.getKey() != null && e.getKey().equalsIgnoreCase(column)) {
					return e.getValue();
				}
			}
		}
		return value;
	}

	public static String getString(Map<String, ?> row, String column) {
		Object value = get(row, column);
		return value == null ? null : value.toString();
	}

	public static Integer getInteger(Map<String, ?> row, String column) {
		Object value = get(row, column);
		// A Number is narrowed, so 3.9 gives 3; text such as " 12 " parses to 12, and non-numeric
		// text throws NumberFormatException.
		return value == null ? null : value instanceof Number ? ((Number) value).intValue() : Integer.valueOf(value.toString().trim());
	}

	public static Long getLong(Map<String, ?> row, String column) {
		Object value = get(row, column);
		return value == null ? null : value instanceof Number ? ((Number) value).longValue() : Long.valueOf(value.toString().trim());
	}

	public static Long getLong(Map<String, ?> row, String column, Long def) {
		Long value = getLong(row, column);
		// The default is used for an absent or null column, not for text that fails to parse.
		return value == null ? def : value;
	}

	public static Double getDouble(Map<String, ?> row, String column) {
		Object value = get(row, column);
		return value == null ? null : value instanceof Number ? ((Number) value).doubleValue() : Double.valueOf(value.toString().trim());
	}
}
