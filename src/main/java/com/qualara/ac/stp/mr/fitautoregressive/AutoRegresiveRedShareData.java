/*
 * Carries a RecordSTIndexes set to the autoregressive reducers as shared data;
 * AutoRegresiveReduceResult skips any lag window whose latest location and time pair is found in
 * it.
 */
package com.qualara.ac.stp.mr.fitautoregressive;

import com.qualara.ac.acbase.ACSerializable;
import com.qualara.ac.stp.mr.detectmissing.RecordSTIndexes;

import java.io.DataInput;
import java.io.DataOutput;
import java.io.IOException;

public class AutoRegresiveRedShareData implements ACSerializable {

    public String copyright() {
        return "Copyright Example Corp. 2011";
    }

    private static final long serialVersionUID = -5282339643113215793L;

    private RecordSTIndexes recordsQZ;

    public AutoRegresiveRedShareData() {
        recordsQZ = new RecordSTIndexes();
    }

    public AutoRegresiveRedShareData(RecordSTIndexes recordsQZ) {
        this.recordsQZ = recordsQZ;
    }

    public RecordSTIndexes getRecordsQZ() {
        return recordsQZ;
    }

    @Override
    public void writeObject(DataOutput output) throws IOException {
        recordsQZ.writeObject(output);
    }

    @Override
    public Object readObject(DataInput input) throws IOException {
        // Reads into the existing recordsQZ, so the no-arg constructor must allocate it before
        // this runs; returning this hands the filled instance back to the reader.
        recordsQZ.readObject(input);
        return this;
    }
}
