package com.qualara.ac.acmapreduce;

import java.util.List;

/**
 * A partial result that can absorb several partial results of its kind at once, which lets it
 * merge them in one pass rather than pairwise.
 */
public interface ListMergeable<T> {

    void merge(List<T> results);
}
