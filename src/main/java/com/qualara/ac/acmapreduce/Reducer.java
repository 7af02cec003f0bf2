package com.qualara.ac.acmapreduce;

import com.qualara.ac.acbase.serialization.ACSerializable;
import com.qualara.ac.acmetadata.VarList;
import com.qualara.analyticframework.api.parameters.Parameters;
import com.qualara.analyticframework.api.pull.RecordIterator;

import java.io.DataInput;
import java.util.Map;

/**
 * The reduce side of a map-reduce job run by a reduce component: it is set up with the job's
 * settings, merges the serialized results of the mappers and hands out its results, keyed by
 * name.
 */
public interface Reducer {

    /**
     * @param sharedData the job's shared data for reducers, null when there is none
     */
    void initReducer(Parameters parameters, VarList varList, DataInput sharedData);

    /**
     * Merges the mapper results the records hold.
     */
    void mergeMapperResults(RecordIterator iterator);

    /**
     * The results by name. Implementations return a map of their own result type; the caller
     * receives it as a map of the ACSerializable type it works with.
     */
    <T extends ACSerializable> Map<String, T> getReduceResults();
}
