package co.melnoria.components.structure.map;

import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;

public final class Maps {

	private Maps() {
	}

	/**
	 * A new mutable map with the entries of the given keys that the source holds.
	 */
	@SafeVarargs
	public static <K, V> Map<K, V> subMap(Map<K, V> source, K... keys) {
		Map<K, V> result = new HashMap<>();
		for (K key : keys) {
			if (source.containsKey(key)) {
				result.put(key, source.get(key));
			}
		}
		return result;
	}

	public static <K, V> Builder<K, V> builder() {
		return new Builder<>();
	}

	/**
	 * Fluent map literal: builder().key(k1).value(v1).key(k2).value(v2).build().
	 */
	public static class Builder<K, V> {

		private final Map<K, V> map = new LinkedHashMap<>();
		private K key;

		public Builder<K, V> key(K key) {
			this.key = key;
			return this;
		}

		public Builder<K, V> value(V value) {
			map.put(key, value);
			return this;
		}

		public Map<K, V> build() {
			return map;
		}
	}
}
