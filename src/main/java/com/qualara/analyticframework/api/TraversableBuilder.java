package com.qualara.analyticframework.api;

/**
 * Builds a fresh Traversable over the same items on every call, so a consumer may read them more
 * than once.
 */
public interface TraversableBuilder<T> {
    Traversable<T> build();
}
