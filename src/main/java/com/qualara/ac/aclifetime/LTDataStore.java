package com.qualara.ac.aclifetime;

import com.qualara.analyticframework.api.Traversable;

/**
 * Records of lifetime data held for passes over them, each a row of doubles.
 */
public interface LTDataStore {

    /**
     * A new pass over the records, from the first.
     */
    Traversable<double[]> getIterator();
}
