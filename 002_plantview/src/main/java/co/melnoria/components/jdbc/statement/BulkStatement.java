package co.melnoria.components.jdbc.statement;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.function.Consumer;
import java.util.function.Function;

/**
 * Runs a statement over a long list in chunks of at most {@link #CHUNK_SIZE} items, keeping
 * IN-lists and multi-row inserts within what the database accepts. An empty or null list runs
 * nothing.
 */
public final class BulkStatement {

	public static final int CHUNK_SIZE = 500;

	private BulkStatement() {
	}

	public static <T> void execute(Collection<T> items, Consumer<List<T>> statement) {
		if (items == null || items.isEmpty()) {
			return;
		}
		// A List is used as it is; any other collection is copied once to get indexed access.
		List<T> list = items instanceof List ? (List<T>) items : new ArrayList<>(items);
		for (int from = 0; from < list.size(); from += CHUNK_SIZE) {
			// Each chunk is copied out of the subList view, so the statement holds a list that
			// does not depend on the source. Example: 1203 items give chunks of 500, 500 and 203.
			statement.accept(new ArrayList<>(list.subList(from, Math.min(from + CHUNK_SIZE, list.size()))));
		}
	}

	/**
	 * The rows of every chunk, in chunk order.
	 */
	public static <T, R> List<R> executeSelect(Collection<T> items, Function<List<T>, ? extends Collection<? extends R>> select) {
		List<R> result = new ArrayList<>();
		execute(items, chunk -> {
			Collection<? extends R> rows = select.apply(chunk);
			// A select that returns null for a chunk adds nothing to the result.
			if (rows != null) {
				result.addAll(rows);
			}
		});
		return result;
	}
}
