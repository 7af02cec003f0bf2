package com.qualara.ac.aclifetime.slice;

import com.qualara.ac.acbase.serialization.ACSerializable;
import com.qualara.ac.acbase.tuple.Tuple2;
import com.qualara.ac.acmetadata.VarList;
import com.qualara.analyticframework.api.Traversable;
import com.qualara.analyticframework.api.parameters.Parameters;
import com.qualara.analyticframework.api.pull.RecordChannel;

import java.io.DataInput;

/**
 * A reducer that reads its records itself, from the data channel it is given, and hands its
 * results on one at a time, each under its key.
 */
public interface TraversableReducer extends Traversable<Tuple2<String, ACSerializable>> {

    void initReducer(Parameters parameters, VarList varList, DataInput sharedData, RecordChannel dataChannel);

    /**
     * Starts again from the first record of the data channel.
     */
    void reset();
}
