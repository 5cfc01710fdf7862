package co.melnoria.components.structure.map;

import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

/**
 * A two-level map: first key to a map of second key to value.
 */
public class Map2Map<K1, K2, V> {

	private final boolean concurrent;
	private final Map<K1, Map<K2, V>> map;

	/**
	 * @param concurrent true for maps shared between threads
	 */
	public Map2Map(boolean concurrent) {
		this.concurrent = concurrent;
		this.map = newMap();
	}

	private <A, B> Map<A, B> newMap() {
		return concurrent ? Collections.synchronizedMap(new HashMap<>()) : new HashMap<>();
	}

	public V get(K1 key1, K2 key2) {
		Map<K2, V> inner = map.get(key1);
		return inner == null ? null : inner.get(key2);
	}

	public V put(K1 key1, K2 key2, V value) {
		return map.computeIfAbsent(key1, k -> newMap()).put(key2, value);
	}

	public V remove(K1 key1, K2 key2) {
		Map<K2, V> inner = map.get(key1);
		return inner == null ? null : inner.remove(key2);
	}

	/**
	 * Removes every entry under the first key.
	 */
	public void clear(K1 key1) {
		map.remove(key1);
	}
}
