package com.qualara.ac.cluster.twostep.model.cache;

import com.qualara.ac.cluster.twostep.model.CFEntry;

/**
 * A bounded store of cluster feature entries set aside while the CF tree is built (delayed
 * splits and outlier candidates). Removing through the iterator marks an entry as merged away;
 * removeNoises then drops such entries.
 */
public interface EntryCache extends Iterable<CFEntry> {
    /**
     * Stores a copy of the entry.
     * @return false when the cache is full and nothing was stored
     */
    boolean write(CFEntry k);

    boolean isFull();

    int size();

    void clear();

    void removeNoises();

    void close();
}
