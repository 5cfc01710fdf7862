package co.melnoria.components.structure;

import java.util.Objects;

public class Tuple<K, V> {

	private final K key;
	private final V value;

	public Tuple(K key, V value) {
		this.key = key;
		this.value = value;
	}

	public K getKey() {
		return key;
	}

	public V getValue() {
		return value;
	}

	@Override
	public boolean equals(Object o) {
		return o instanceof Tuple && Objects.equals(key, ((Tuple<?, ?>) o).key) && Objects.equals(value, ((Tuple<?, ?>) o).value);
	}

	@Override
	public int hashCode() {
		return Objects.hash(key, value);
	}
}
