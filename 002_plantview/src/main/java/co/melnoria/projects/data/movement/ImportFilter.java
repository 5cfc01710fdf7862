/*
 * Filters are applied to the import's own copy of each row, so changes they make reach the
 * database but not the data set. They run in the order they were added and stop at the first
 * false, so later filters never see a rejected row.
 */
package co.melnoria.projects.data.movement;

import java.util.Map;

/**
 * Sees each row of a data set before it is imported; it may change the row, and returning false
 * leaves the row out.
 */
public interface ImportFilter {

	boolean filter(DataType dataType, Map<String, Object> row);
}
