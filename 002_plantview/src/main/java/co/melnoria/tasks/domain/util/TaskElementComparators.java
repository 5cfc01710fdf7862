/*
 * Holds the shared orderings of task elements and their snapshots. byName sorts by bucket element
 * name and then by element hash, both case-insensitive with nulls last. The terminated comparator
 * puts the latest end date first and breaks ties with byName.
 */
package co.melnoria.tasks.domain.util;

import java.util.Comparator;
import java.util.Date;

public final class TaskElementComparators {

	private static final Comparator<String> NAME = Comparator.nullsLast(String.CASE_INSENSITIVE_ORDER);
	/**
	 * Latest date first, with null dates after all others. An element that ended later sorts
	 * before one that ended earlier, and an element with no end date comes last.
	 */
	private static final Comparator<Date> DATE_DESC = Comparator.nullsLast(Comparator.<Date>reverseOrder());

	/**
	 * Bucket element name, then bucket element hash.
	 */
	public static final Comparator<TaskElement<?>> byName = Comparator
			.comparing((TaskElement<?> e) -> e.getBucketElementName(), NAME)
			.thenComparing(e -> e.getId() == null ? null : e.getId().getBucketElementHash(), NAME);

	public static <T extends TaskElement<?>> Comparator<TaskElementSnapshot<T>> snaptshotByName() {
		return (a, b) -> byName.compare(a.getElement(), b.getElement());
	}

	/**
	 * Latest end date first; equal (or missing) end dates by the given order.
	 */
	public static <T extends TaskElement<?>> Comparator<TaskElementSnapshot<T>> snapshotTerminated(Comparator<TaskElementSnapshot<T>> then) {
		Comparator<TaskElementSnapshot<T>> byEnd = Comparator.comparing(s -> s.getElement().getEndDate(), DATE_DESC);
		// Elements with equal end dates, or with none, fall back to the given order.
		return byEnd.thenComparing(then);
	}

	public static <T extends TaskElement<?>> Comparator<TaskElementSnapshot<T>> terminated() {
		return snapshotTerminated(snaptshotByName());
	}

	private TaskElementComparators() {
	}
}
