/*
 * A BinRecord that also carries the name of the data set, or branch, it came from. That name is
 * serialized ahead of the record's own fields.
 */
package com.qualara.ae.mapreduce.common.join;

import com.qualara.datarecord.Record;
import com.qualara.mapreduce.binaries.BinRecord;

import java.io.DataInput;
import java.io.DataOutput;
import java.io.IOException;

/**
 * A record of a join together with the data set (branch) it comes from.
 */
public class JoinBinRecord extends BinRecord {

    private static final long serialVersionUID = 1L;

    private String dataSet;

    public JoinBinRecord() {
    }

    public JoinBinRecord(Record record) {
        this(record, null);
    }

    public JoinBinRecord(Record record, String dataSet) {
        // A BinRecord argument is not wrapped itself; the record it holds, from getRecord, is
        // passed instead.
        super(record instanceof BinRecord ? ((BinRecord) record).getRecord() : record);
        this.dataSet = dataSet;
    }

    public String getRecordDataSet() {
        return dataSet;
    }

    @Override
    public void readFields(DataInput in) throws IOException {
        // The order must mirror writeFields: presence flag, optional name, then the fields of the
        // record.
        dataSet = in.readBoolean() ? in.readUTF() : null;
        super.readFields(in);
    }

    @Override
    public void writeFields(DataOutput out) throws IOException {
        out.writeBoolean(dataSet != null);
        if (dataSet != null)
            out.writeUTF(dataSet);
        super.writeFields(out);
    }
}
