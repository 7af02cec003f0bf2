package com.qualara.utilities.collections;

import java.util.Arrays;
import java.util.Collections;
import java.util.Iterator;

/**
 * Helpers for iterables and iterators.
 */
public final class IterableUtils {

    private IterableUtils() {
    }

    /**
     * @return a read-only iterator over the given elements; with no arguments an empty iterator
     */
    @SafeVarargs
    public static <T> Iterator<T> asIterator(T... elements) {
        if (elements == null || elements.length == 0)
            return Collections.<T> emptyIterator();
        return Collections.unmodifiableList(Arrays.asList(elements)).iterator();
    }
}
