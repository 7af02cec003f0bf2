package com.qualara.ac.acmapreduce;

import com.qualara.ac.acbase.serialization.ACSerializable;
import com.qualara.ac.acmetadata.VarList;
import com.qualara.analyticframework.api.parameters.Parameters;
import com.qualara.analyticframework.api.pull.RecordIterator;

import java.io.DataInput;
import java.util.Map;

/**
 * The map side of a map-reduce job run by a map component: it is set up with the job's settings,
 * reads the records of its task and hands out its results, keyed by name, for the reducers.
 */
public interface Mapper {

    /**
     * @param sharedData the job's shared data for mappers, null when there is none
     */
    void initMapper(Parameters parameters, VarList varList, DataInput sharedData);

    void processRecords(RecordIterator recordIterator);

    /**
     * The results by name. Implementations return a map of their own result type; the caller
     * receives it as a map of the ACSerializable type it works with.
     */
    <T extends ACSerializable> Map<String, T> getMapperResults();
}
