package com.qualara.ae.executionshelldef;

import java.io.Closeable;

/**
 * Follows one execution: the progress of its jobs, and what (cached data ...) is to be closed
 * when the execution ends.
 */
public interface ExecutionTracker {

    /**
     * done of total tasks of the current job have finished.
     */
    void progress(int done, int total);

    /**
     * items are closed when the execution ends.
     */
    void notifyCloseable(Closeable items);
}
