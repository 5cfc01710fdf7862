/*
 * Static stream helpers for session code: they map bucket elements and storage elements to bucket
 * element ids, and build a stateful predicate that drops elements whose key was already seen.
 */
package co.melnoria.plantview.local.components.session;

import co.melnoria.projects.domain.BaseBucketElement.BucketElementId;
import co.melnoria.projects.domain.BucketElement;
import co.melnoria.storage.domain.StorageElement;

import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.function.Function;
import java.util.function.Predicate;

public interface Functions {

    static Function<BucketElement, BucketElementId> beToBeId() {
        return BucketElement::getId;
    }

    /**
     * The bucket element that a storage element stands for.
     */
    static Function<StorageElement, BucketElementId> fbeIdToBeId() {
        // Built from the storage element id's project id, bucket hash and bucket element hash, the
        // same three parts that identify a bucket element.
        return se -> BucketElementId.with(se.getId().getProjectId(), se.getId().getBucketHash(), se.getId().getBucketElementHash());
    }

    /**
     * Stateful filter keeping the first element of each key; a fresh predicate is needed per stream.
     */
    static <T> Predicate<T> distinctBy(Function<? super T, ?> keyExtractor) {
        // A concurrent set lets the predicate work in a parallel stream, but there the surviving
        // duplicate is not necessarily the first one in order.
        Set<Object> seen = ConcurrentHashMap.newKeySet();
        return element -> seen.add(new KeyHolder(keyExtractor.apply(element)));
    }

    /**
     * Wraps each key so that a null key can still be stored in the concurrent set, which rejects
     * null; two holders are equal when their keys are equal.
     */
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
