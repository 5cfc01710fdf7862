/*
 * Lets every row through, overwriting the three check-in columns of the PROJECT row with the given
 * project's values before that row is imported.
 */
package co.melnoria.projects.data.movement.services;

import co.melnoria.projects.data.movement.DataType;
import co.melnoria.projects.data.movement.ImportFilter;
import co.melnoria.projects.domain.Project;

import java.util.Map;

/**
 * Keeps every row; the project row takes the publish state (check-in date, account and message)
 * of the given project, so merging other data does not change which version the project is at.
 */
public class PublishProjectImportFilter implements ImportFilter {

	private final Project published;

	private PublishProjectImportFilter(Project published) {
		this.published = published;
	}

	public static PublishProjectImportFilter newFilter(Project published) {
		return new PublishProjectImportFilter(published);
	}

	@Override
	public boolean filter(DataType dataType, Map<String, Object> row) {
		if (dataType == DataType.PROJECT) {
			// The row map is changed in place, so these values are what the import writes.
			put(row, "checkin_date", published.getCheckinDate());
			put(row, "checkin_account_id", published.getCheckinAccountId());
			put(row, "checkin_message", published.getCheckinMessage());
		}
		return true;
	}

	private static void put(Map<String, Object> row, String column, Object value) {
		// A null value removes the column instead of storing null, e.g. a project never checked in
		// leaves the row with no checkin_date entry at all.
		if (value == null) {
			row.remove(column);
		} else {
			row.put(column, value);
		}
	}
}
