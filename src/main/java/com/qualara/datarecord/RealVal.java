/*
 * Holds one double field value tagged with a data type, reads and writes it as an 8-byte double,
 * and orders values with nulls lowest, then NaN, then numbers. A single shared instance stands for
 * the null real; its type, not its value, marks it null.
 */
package com.qualara.datarecord;

import java.io.DataInput;
import java.io.DataOutput;
import java.io.IOException;

public class RealVal extends DataVal {
    protected double val;

    /**
     * Shared by every makeNull() call; the instance initializer runs after the REAL constructor
     * and replaces the type, so this object reports isNull() true.
     */
    private static RealVal REAL_NULL = new RealVal() {
        {
            dataType = DataType.NULL_REAL;
        }
    };

    public RealVal() {
        super(DataType.REAL);
    }

    public RealVal(double val) {
        super(DataType.REAL);
        this.val = val;
    }

    public static RealVal makeNull() {
        return REAL_NULL;
    }

    @Override
    public RealVal read(DataInput in) {
        try {
            // Overwrites val in place and returns this; the data type is left as it was, and an
            // IOException is rethrown unchecked as RecordException.
            val = in.readDouble();
        } catch (IOException e) {
            throw new RecordException(e);
        }
        return this;
    }

    public double getVal() {
        return val;
    }

    public Object getUnderlyingValue() {
        // Null-typed values yield null instead of their stored double.
        return dataType.isNullType() ? null : Double.valueOf(val);
    }

    public void write(DataOutput out) {
        try {
            // A null value writes no bytes at all.
            if (!dataType.isNullType())
                out.writeDouble(val);
        } catch (IOException e) {
            throw new RecordException(e);
        }
    }

    public int hashCode() {
        final int prime = 31;
        int result = 1;
        result = prime * result + ((dataType == null) ? 0 : dataType.toInt());
        long temp;
        // Mixes the type code with the double's bit pattern folded to 32 bits, matching equals,
        // which also compares bit patterns, so NaN equals NaN and 0.0 differs from -0.0.
        temp = Double.doubleToLongBits(val);
        result = prime * result + (int) (temp ^ (temp >>> 32));
        return result;
    }

    public boolean equals(Object obj) {
        if (this == obj)
            return true;
        if (obj == null)
            return false;
        // Exact class match means a DateVal never equals a RealVal holding the same number.
        if (getClass() != obj.getClass())
            return false;
        RealVal other = (RealVal) obj;
        if (this.dataType != other.dataType)
            return false;
        if (Double.doubleToLongBits(val) != Double.doubleToLongBits(other.val))
            return false;
        return true;
    }

    public String toString() {
        return isNull() ? "NULL" : String.valueOf(val);
    }

    @Override
    public int compareTo(DataVal dv) {
        if (dv != null) {
            RealVal o = (RealVal) dv;
            // Two nulls compare equal and a null sorts below everything else; NaN is handled next
            // the same way, so the numeric compare below never sees NaN.
            if (o.isNull())
                return isNull() ? 0 : 1;
            if (isNull())
                return -1;
            if (o.isNaN())
                return isNaN() ? 0 : 1;
            if (isNaN())
                return -1;
            if (this.val == o.val)
                return 0;
            return this.val < o.val ? -1 : 1;
        }
        // A null argument gives -2.
        return -2;
    }

    @Override
    public boolean isNull() {
        return dataType.isNullType();
    }

    boolean isNaN() {
        // val != val is true only for NaN; null-typed values never count as NaN.
        return isNull() ? false : val != val;
    }
}
