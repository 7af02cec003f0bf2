package com.qualara.ac.acmapreduce;

import com.qualara.analyticframework.api.Traversable;

/**
 * A result accumulated over the records of a map task, each record given as its vector of values.
 */
public interface IteratorUpdatable {

    /**
     * Accumulates every record of iter.
     */
    void updateForIterator(Traversable<double[]> iter);
}
