/*
 * Provides a shared predicate that accepts every element.
 */
package co.melnoria.plantview.local.components.session;

import java.util.function.Predicate;

public interface Predicates {

    static <T> Predicate<T> alwaysTrue() {
        return element -> true;
    }
}
