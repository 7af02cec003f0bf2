package com.qualara.ac.ebtspe.mr.reducer;

import com.qualara.ac.acbase.ACSerializable;
import com.qualara.ac.ebtspe.base.MessageCollector;

import java.io.DataInput;
import java.io.DataOutput;
import java.io.IOException;

/**
 * What a reducer of one job sends back to the controller; every result carries the warnings the
 * reducer raised.
 */
public abstract class ReducerResult implements ACSerializable {
    protected MessageCollector msg = new MessageCollector();

    public MessageCollector getMessage() {
        return msg;
    }

    /** Adds the result of another reducer of the same job. */
    public void merge(ReducerResult other) {
        msg.merge(other.msg);
    }

    @Override
    public void writeObject(DataOutput dataOutput) throws IOException {
        msg.writeObject(dataOutput);
    }

    @Override
    public Object readObject(DataInput dataInput) throws IOException {
        msg.readObject(dataInput);
        return this;
    }
}
