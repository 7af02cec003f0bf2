package com.qualara.ac.acmapreduce;

/**
 * A partial result that can absorb another partial result of its kind: reducers merge the
 * results of the mappers, finalizers those of the reducers.
 */
public interface Mergeable<T> {

    /**
     * Adds the contents of result to this one.
     */
    void merge(T result);

    /**
     * How many results have been merged into this one.
     */
    int getNMerged();
}
