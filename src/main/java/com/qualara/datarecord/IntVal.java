/*
 * A 64-bit integer DataVal: non-null values are typed INT, and every null is one shared NULL_INT
 * instance. The binary form is the eight bytes of DataOutput.writeLong, with nothing written for a
 * null. Ordering, equality and hashing all use both the type and the number.
 */
package com.qualara.datarecord;

import java.io.DataInput;
import java.io.DataOutput;
import java.io.IOException;

/**
 * A 64-bit integer value. Boxed Integer and Long arguments unbox into the long constructor.
 */
public class IntVal extends DataVal {
    private static final long serialVersionUID = 1L;

    /**
     * Stays 0 in a null value, so only the type tells a null from zero.
     */
    protected long val;

    /**
     * Shared instance returned by every makeNull call, typed NULL_INT; val stays 0.
     */
    private static final IntVal INT_NULL = new IntVal(DataType.NULL_INT);

    public IntVal() {
        super(DataType.INT);
    }

    public IntVal(long val) {
        super(DataType.INT);
        this.val = val;
    }

    private IntVal(DataType nullType) {
        super(nullType);
    }

    public static IntVal makeNull() {
        return INT_NULL;
    }

    public long getVal() {
        return val;
    }

    @Override
    public Object getUnderlyingValue() {
        return isNull() ? null : Long.valueOf(val);
    }

    @Override
    public IntVal read(DataInput in) {
        try {
            // Only val is set and the type stays what the object was built with, so reading into a
            // new IntVal() gives an INT value.
            val = in.readLong();
        } catch (IOException e) {
            throw new RecordException(e);
        }
        return this;
    }

    /**
     * Null values write no bytes.
     */
    @Override
    public void write(DataOutput out) {
        try {
            if (!isNull())
                out.writeLong(val);
        } catch (IOException e) {
            throw new RecordException(e);
        }
    }

    /**
     * Null first, then ascending. A null argument gives -2, and a non-IntVal argument fails the
     * cast.
     */
    @Override
    public int compareTo(DataVal dv) {
        if (dv == null)
            return -2;
        IntVal o = (IntVal) dv;
        if (o.isNull())
            return isNull() ? 0 : 1;
        if (isNull())
            return -1;
        // For example, 3 against 7 gives -1 and 7 against 7 gives 0; results are only -2, -1, 0 or
        // 1.
        return val < o.val ? -1 : (val == o.val ? 0 : 1);
    }

    @Override
    public int hashCode() {
        final int prime = 31;
        int result = 1;
        // For example, INT (code 1) with val 5 gives 31 * (31 + 1) + 5 = 997; folding the high
        // half into the low half lets both halves affect the hash.
        result = prime * result + dataType.toInt();
        result = prime * result + (int) (val ^ (val >>> 32));
        return result;
    }

    @Override
    public boolean equals(Object obj) {
        if (this == obj)
            return true;
        if (obj == null || getClass() != obj.getClass())
            return false;
        IntVal other = (IntVal) obj;
        return dataType == other.dataType && val == other.val;
    }

    @Override
    public String toString() {
        return isNull() ? "NULL" : String.valueOf(val);
    }
}
