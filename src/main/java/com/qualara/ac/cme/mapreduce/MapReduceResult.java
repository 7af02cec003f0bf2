/*
 * Contract for reducer results that serialize and merge, then second-merge, finish reduce-side
 * work, and accept records one at a time.
 */
package com.qualara.ac.cme.mapreduce;

import com.qualara.ac.acbase.serialization.ACSerializable;
import com.qualara.ac.acmapreduce.Mergeable;

public interface MapReduceResult extends ACSerializable,
        Mergeable<MapReduceResult> {
    public void secondMerge(InterEvalDSReducerResult result);

    public void doReducePostOp();

    public void update(double[] record);
}
