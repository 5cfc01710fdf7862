/*
 * Built once per data type from catalog rows, it splits the table's columns into key and data
 * columns and records a one-letter kind for each. toDataSet turns database rows into data set
 * rows. keyValues and dataValues turn data set rows back into typed ColumnValue lists in
 * getAllColumns order, which is the order inserts expect.
 */
package co.melnoria.projects.data.movement;

import co.melnoria.projects.data.movement.DataType.ColumnValue;

import java.sql.Clob;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.TreeMap;

/**
 * The key and data columns of a data type's table as the database catalog lists them (without
 * the partition and project columns), each with its value kind: S text, I int, L long, D decimal,
 * B boolean, T timestamp. Only these catalog names reach SQL as identifiers.
 */
public class TableLayout {

	/**
	 * Both maps keep catalog order. getAllColumns lists the keys first and then the data columns,
	 * and insert values must follow the same order.
	 */
	private final Map<String, Character> keys = new LinkedHashMap<>();
	private final Map<String, Character> columns = new LinkedHashMap<>();

	/**
	 * @param catalog rows with COLUMN_NAME, DATA_TYPE and PK (non-zero for primary key columns)
	 */
	public TableLayout(DataType type, List<Map<String, Object>> catalog) {
		for (Map<String, Object> c : catalog) {
			// Catalog rows may arrive with upper- or lower-case keys, so they are read
			// case-insensitively.
			Map<String, Object> r = caseInsensitive(c);
			String name = r.get("column_name").toString().toLowerCase(Locale.ROOT);
			// The partition and project columns are left out because the repository binds those
			// separately, and local columns are left out so they never travel.
			if (name.equals("partition_key") || name.equals(type.getProjectColumn()) || type.getLocalColumns().contains(name)) {
				continue;
			}
			char kind = kind(r.get("data_type").toString().toUpperCase(Locale.ROOT));
			(((Number) r.get("pk")).intValue() != 0 ? keys : columns).put(name, kind);
		}
		// A table that is missing from the catalog, or whose every column was skipped, fails here
		// instead of producing empty SQL later.
		if (keys.isEmpty() && columns.isEmpty()) {
			throw new IllegalStateException("No columns for table " + type.getTable());
		}
	}

	/**
	 * The order of checks matters: BIGINT contains INT, so it is tested first. SMALLINT gives I,
	 * DATETIME gives T, and any other name, such as VARCHAR or CLOB, falls through to S.
	 */
	private static char kind(String dataType) {
		if (dataType.contains("BIGINT")) {
			return 'L';
		} else if (dataType.contains("INT")) {
			return 'I';
		} else if (dataType.contains("DOUBLE") || dataType.contains("FLOAT") || dataType.contains("REAL")
				|| dataType.contains("DECIMAL") || dataType.contains("NUMERIC")) {
			return 'D';
		} else if (dataType.contains("BOOL") || dataType.equals("BIT")) {
			return 'B';
		} else if (dataType.contains("TIMESTAMP") || dataType.contains("DATE")) {
			return 'T';
		}
		return 'S';
	}

	/**
	 * When two keys differ only in case, the one copied last wins.
	 */
	private static Map<String, Object> caseInsensitive(Map<String, Object> row) {
		Map<String, Object> map = new TreeMap<>(String.CASE_INSENSITIVE_ORDER);
		map.putAll(row);
		return map;
	}

	public List<String> getKeyColumns() {
		return new ArrayList<>(keys.keySet());
	}

	/**
	 * Returns a new list on every call.
	 */
	public List<String> getAllColumns() {
		List<String> all = getKeyColumns();
		all.addAll(columns.keySet());
		return all;
	}

	/** A database row as stored in a data set: dates as epoch milliseconds, large objects as text, no nulls. */
	public Map<String, Object> toDataSet(Map<String, Object> dbRow) {
		// Columns are looked up regardless of case. A column missing from the database row is
		// simply absent from the result.
		Map<String, Object> lookup = caseInsensitive(dbRow);
		Map<String, Object> row = new LinkedHashMap<>();
		for (String c : getAllColumns()) {
			Object v = lookup.get(c);
			// java.sql.Timestamp and java.sql.Date are both Dates, so any temporal value becomes
			// epoch milliseconds.
			if (v instanceof Date) {
				v = ((Date) v).getTime();
			} else if (v instanceof Clob) {
				try {
					// The whole large object is read as text, starting at position 1. Its length
					// is cast to int.
					v = ((Clob) v).getSubString(1, (int) ((Clob) v).length());
				} catch (SQLException e) {
					throw new IllegalStateException(e);
				}
			}
			// Nulls are dropped. On import a missing column reads back as null, so null values
			// still round-trip.
			if (v != null) {
				row.put(c, v);
			}
		}
		return row;
	}

	public List<ColumnValue> keyValues(Map<String, Object> row) {
		return values(keys, row);
	}

	public List<ColumnValue> dataValues(Map<String, Object> row) {
		return values(columns, row);
	}

	/**
	 * Every column of the given spec appears in the list, even when the row lacks it, in which
	 * case its value is null.
	 */
	private static List<ColumnValue> values(Map<String, Character> spec, Map<String, Object> row) {
		List<ColumnValue> list = new ArrayList<>(spec.size());
		spec.forEach((c, k) -> list.add(new ColumnValue(c, convert(k, row.get(c)))));
		return list;
	}

	/** A data set value in the Java type of its column kind. */
	public static Object convert(char kind, Object v) {
		// Null stays null for every kind, so absent columns bind as SQL NULL.
		if (v == null) {
			return null;
		}
		// JSON numbers may come back as Integer or Long, so numeric kinds are narrowed or widened
		// here; for example, an Integer 3 in an L column becomes 3L. A non-numeric value in an I,
		// L, D or T column throws ClassCastException and fails the import. For B, a string other
		// than true, ignoring case, gives false. For T, epoch milliseconds become a Date.
		switch (kind) {
		case 'I':
			return ((Number) v).intValue();
		case 'L':
			return ((Number) v).longValue();
		case 'D':
			return ((Number) v).doubleValue();
		case 'B':
			return v instanceof Boolean ? v : Boolean.valueOf(v.toString());
		case 'T':
			return v instanceof Date ? v : new Date(((Number) v).longValue());
		default:
			return v.toString();
		}
	}
}
