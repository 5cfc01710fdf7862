package co.melnoria.components.structure.list;

import java.util.List;
import java.util.OptionalInt;
import java.util.function.Predicate;

public final class Lists {

	private Lists() {
	}

	/**
	 * Index of the first element matching the predicate.
	 */
	public static <T> OptionalInt indexOf(List<T> list, Predicate<? super T> predicate) {
		for (int i = 0; i < list.size(); i++) {
			if (predicate.test(list.get(i))) {
				return OptionalInt.of(i);
			}
		}
		return OptionalInt.empty();
	}
}
