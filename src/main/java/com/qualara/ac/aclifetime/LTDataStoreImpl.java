/*
 * Keeps double[] records in an in-memory list in the order they were added and hands out
 * independent passes over them, each starting at the first record.
 */
package com.qualara.ac.aclifetime;

import com.qualara.analyticframework.api.Traversable;

import java.util.ArrayList;
import java.util.List;

/**
 * Records of lifetime data held in memory.
 */
public class LTDataStoreImpl implements LTDataStore {

    private final List<double[]> records = new ArrayList<double[]>();

    public void add(double[] record) {
        records.add(record);
    }

    public int size() {
        return records.size();
    }

    @Override
    public Traversable<double[]> getIterator() {
        return new Traversable<double[]>() {
            // Each pass has its own cursor, so several passes can run at once over the same list.
            private int next = 0;

            @Override
            public boolean hasNext() {
                // The size is read on every call, so records added during a pass are still reached
                // by it.
                return next < records.size();
            }

            @Override
            public double[] next() {
                // ArrayList.get throws IndexOutOfBoundsException when next is called after hasNext
                // has returned false.
                return records.get(next++);
            }
        };
    }
}
