package com.qualara.ae.mapreduce.common.input.rec;

import com.qualara.mapreduce.Binary;
import com.qualara.mapreduce.input.BranchAwareKey;

import java.io.DataInput;
import java.io.DataOutput;
import java.io.IOException;

/**
 * The key of an input record: its position in its input (a negative position marks a record that
 * only carries the input's header) and the branch the input belongs to.
 */
public class RecordKeyWritable implements Binary, BranchAwareKey {

    private static final long serialVersionUID = 1L;

    private long position;
    private String branch;

    public RecordKeyWritable() {
    }

    public RecordKeyWritable(long position, String branch) {
        this.position = position;
        this.branch = branch;
    }

    public long getPosition() {
        return position;
    }

    @Override
    public String getBranch() {
        return branch;
    }

    @Override
    public void readFields(DataInput in) throws IOException {
        position = in.readLong();
        branch = in.readBoolean() ? in.readUTF() : null;
    }

    @Override
    public void writeFields(DataOutput out) throws IOException {
        out.writeLong(position);
        out.writeBoolean(branch != null);
        if (branch != null)
            out.writeUTF(branch);
    }

    @Override
    public int compareTo(Binary o) {
        return o instanceof RecordKeyWritable ? Long.compare(position, ((RecordKeyWritable) o).position) : -1;
    }

    @Override
    public String toString() {
        return branch == null ? String.valueOf(position) : branch + ":" + position;
    }
}
