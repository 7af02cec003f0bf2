package com.qualara.ac.acmapreduce;

import com.qualara.ac.acbase.ACSerializable;
import com.qualara.ac.acmetadata.VarList;
import com.qualara.analyticframework.api.parameters.Parameters;

import java.io.DataInput;

/**
 * A serializable partial result of a map-reduce job that merges with the results of the other
 * tasks.
 */
public interface MapReduceResult extends ACSerializable, Mergeable<MapReduceResult> {

    /**
     * Sets the result up for a task from the job's parameters, the analysis variables and the
     * shared data of the job (null when there is none). A result that needs none of them keeps
     * this default, which leaves it as constructed.
     */
    default void init(Parameters parameters, VarList varList, DataInput sharedData) {
    }
}
