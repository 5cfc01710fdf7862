package co.melnoria.components.structure;

import java.util.Objects;
import java.util.function.Function;

/**
 * Wraps a value so that equality and hash code are those of a key taken from it, e.g. to use
 * Stream.distinct() by id.
 */
public class DistinctWrapper<T> {

	private final T value;
	private final Object key;

	public DistinctWrapper(T value, Function<? super T, ?> keyExtractor) {
		this.value = value;
		this.key = keyExtractor.apply(value);
	}

	public T unwrap() {
		return value;
	}

	@Override
	public boolean equals(Object o) {
		return o instanceof DistinctWrapper && Objects.equals(key, ((DistinctWrapper<?>) o).key);
	}

	@Override
	public int hashCode() {
		return Objects.hashCode(key);
	}
}
