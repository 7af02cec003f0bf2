/*
 * Writes and reads a single int as four bytes and orders IntBinary values numerically. It has no
 * no-arg constructor, so readFields must be called on an instance that already exists.
 */
package com.qualara.mapreduce.binaries;

import com.qualara.mapreduce.Binary;

import java.io.DataInput;
import java.io.DataOutput;
import java.io.IOException;

public class IntBinary implements Binary
{

    private int val;

    public IntBinary(int val)
    {
        this.val = val;
    }

    @Override
    public int compareTo(Binary o)
    {
        if (o instanceof IntBinary)
        {
            return Integer.compare(this.val, ((IntBinary) o).val);
        }
        else
        {
            // Any non-IntBinary compares as greater, so this value sorts first.
            return -1;
        }
    }

    @Override
    public void readFields(DataInput in) throws IOException
    {
        val = in.readInt();
    }

    @Override
    public void writeFields(DataOutput out) throws IOException
    {
        out.writeInt(val);
    }

}
