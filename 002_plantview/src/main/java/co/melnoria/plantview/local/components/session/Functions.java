package co.melnoria.plantview.local.components.session;

import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.function.Function;
import java.util.function.Predicate;

public interface Functions {

    /**
     * Stateful filter keeping the first element of each key; a fresh predicate is needed per stream.
     */
    static <T> Predicate<T> distinctBy(Function<? super T, ?> keyExtractor) {
        Set<Object> seen = ConcurrentHashMap.newKeySet();
        return element -> seen.add(new KeyHolder(keyExtractor.apply(element)));
    }

    final class KeyHolder {
        private final Object key;

        KeyHolder(Object key) {
            this.key = key;
        }

        @Override
        public boolean equals(Object o) {
            return o instanceof KeyHolder && java.util.Objects.equals(key, ((KeyHolder) o).key);
        }

        @Override
        public int hashCode() {
            return java.util.Objects.hashCode(key);
        }
    }
}
