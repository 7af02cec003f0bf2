package com.qualara.ac.acmapreduce;

import com.qualara.ac.acbase.serialization.ACSerializable;
import com.qualara.ac.acmetadata.VarList;
import com.qualara.analyticframework.api.parameters.Parameters;
import com.qualara.analyticframework.api.pull.RecordIterator;

import java.io.DataInput;

/**
 * The last step of a map-reduce job, run by the director on the reducers' output: it merges the
 * reducer results into the job's final result.
 */
public interface Finalizer {

    /**
     * @param sharedData the job's shared data, null when there is none
     */
    void initFinalizer(Parameters parameters, VarList varList, DataInput sharedData);

    /**
     * Merges the reducer results the records hold.
     */
    void mergeReducerResults(RecordIterator reducerResults);

    /**
     * The final result. Implementations return their own result type; the caller receives it as
     * the ACSerializable type it works with.
     */
    <T extends ACSerializable> T getFinalizerResult();
}
