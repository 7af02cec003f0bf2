/*
 * Base for input splits: holds the branch, reader class, split and input identifiers, and
 * serializes them with a presence flag in front of each one. Subclasses extend readFields and
 * writeFields by calling these first so that the base fields start the stream.
 */
package com.qualara.mapreduce.input;

import com.qualara.mapreduce.Binary;

import java.io.DataInput;
import java.io.DataOutput;
import java.io.IOException;

public abstract class BranchInputSplit implements InputSplit, Binary
{

    protected String branchId;
    protected String recordReaderClass;
    /**
     * Either id may be null; writeFields marks that with a false flag and writes no value for it.
     */
    protected Integer splitId; //unique identifier for an split inside a branchInput
    protected Integer inputId; //unique identifier for an input

    public BranchInputSplit()
    {

    }

    public BranchInputSplit(BranchInputSplit that)
    {
        this.branchId = that.branchId;
        // Read through the getter, so a subclass that overrides getRecordReaderClass decides what
        // is copied.
        this.recordReaderClass = that.getRecordReaderClass();
        this.splitId = that.splitId;
        this.inputId = that.inputId;
    }

    public BranchInputSplit(String branchId)
    {
        this.branchId = branchId;
    }

    public String getBranch()
    {
        return branchId;
    }

    @Override
    public String getRecordReaderClass()
    {
        return recordReaderClass;
    }

    public Integer getSplitId()
    {
        return splitId;
    }

    public Integer getInputId()
    {
        return inputId;
    }

    @Override
    public void readFields(DataInput in) throws IOException
    {
        // Each field is a boolean flag followed by the value only when the flag is true. A missing
        // field leaves the current value untouched rather than setting it to null.
        boolean hasBranchId = in.readBoolean();
        if (hasBranchId)
        {
            branchId = in.readUTF();
        }

        boolean hasRecordReaderClass = in.readBoolean();
        if (hasRecordReaderClass)
        {
            recordReaderClass = in.readUTF();
        }

        boolean hasSplitId = in.readBoolean();
        if (hasSplitId)
        {
            splitId = in.readInt();
        }

        boolean hasInputId = in.readBoolean();
        if (hasInputId)
        {
            inputId = in.readInt();
        }
    }

    @Override
    public void writeFields(DataOutput out) throws IOException
    {
        // The order of fields here must match readFields exactly, since nothing in the stream
        // names the fields.
        out.writeBoolean(branchId != null);
        if (branchId != null)
        {
            out.writeUTF(branchId);
        }

        out.writeBoolean(recordReaderClass != null);
        if (recordReaderClass != null)
        {
            out.writeUTF(recordReaderClass);
        }

        out.writeBoolean(splitId != null);
        if (splitId != null)
        {
            out.writeInt(splitId);
        }

        out.writeBoolean(inputId != null);
        if (inputId != null)
        {
            out.writeInt(inputId);
        }

    }

    @Override
    public int compareTo(Binary o)
    {
        // All splits compare equal unless a subclass overrides this.
        return 0;
    }

}
