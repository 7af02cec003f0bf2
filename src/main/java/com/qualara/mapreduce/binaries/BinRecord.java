/*
 * Wraps any Record so it can travel as a Binary and through Java Externalizable serialization,
 * handing the actual encoding to RecordBinary. Field access is delegated to the wrapped record,
 * which is set by the constructor or replaced by readFields. copy() detaches the result from the
 * source by copying the record or taking a snapshot of its field values.
 */
package com.qualara.mapreduce.binaries;

import com.qualara.datarecord.DataVal;
import com.qualara.datarecord.Record;
import com.qualara.datarecord.RecordBinary;
import com.qualara.mapreduce.Binary;
import com.qualara.utilities.control.Copyable;

import java.io.DataInput;
import java.io.DataOutput;
import java.io.Externalizable;
import java.io.IOException;
import java.io.ObjectInput;
import java.io.ObjectOutput;

public class BinRecord implements Record, Binary, Copyable<BinRecord>, Externalizable
{

    private static final long serialVersionUID = 2015L;

    protected Record record;

    public BinRecord()
    {

    }

    public BinRecord(Record record)
    {
        this.record = record;
    }

    @Override
    public int compareTo(Binary o)
    {
        // Every instance compares equal to any Binary, so sorting gives these values no order.
        return 0;
    }

    @Override
    public void readFields(DataInput in) throws IOException
    {
        // Replaces the wrapped record with a new one decoded from the stream. Any earlier record
        // is dropped, not filled in.
        record = RecordBinary.read(in);

    }

    @Override
    public void writeFields(DataOutput out) throws IOException
    {
        try
        {
            RecordBinary.write(record, out);
        }
        catch (Exception e)
        {
            // Any failure from RecordBinary.write is rethrown as an IOException so callers deal
            // with only one exception type.
            throw new IOException(e);
        }

    }

    public Record getRecord()
    {
        return record;
    }

    @Override
    public DataVal getField(int pos)
    {
        return record.getField(pos);
    }

    @Override
    public int getNumFields()
    {
        return record.getNumFields();
    }

    @Override
    public BinRecord copy()
    {
        return new BinRecord(eagerRecord());
    }

    private Record eagerRecord()
    {
        if (record == null)
        {
            return null;
        }
        if (record instanceof Copyable)
        {
            // Records that can copy themselves produce the copy; the cast is unchecked.
            return ((Copyable<Record>) record).copy();
        }
        else
        {
            // For other records, the field values are read once into an array, so the copy keeps
            // its size and values even if the source record changes later. The DataVal objects are
            // shared, not cloned.
            final int num = record.getNumFields();
            final DataVal[] values = new DataVal[num];
            for (int i = 0; i < num; i++)
            {
                values[i] = record.getField(i);
            }
            return new Record()
            {
                @Override
                public DataVal getField(int pos)
                {
                    return values[pos];
                }

                @Override
                public int getNumFields()
                {
                    return values.length;
                }
            };
        }
    }

    @Override
    public void writeExternal(ObjectOutput out) throws IOException
    {
        // Java serialization writes the same bytes as writeFields, so both paths stay compatible.
        writeFields(out);
    }

    @Override
    public void readExternal(ObjectInput in) throws IOException, ClassNotFoundException
    {
        readFields(in);
    }
}
