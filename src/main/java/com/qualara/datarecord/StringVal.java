package com.qualara.datarecord;

import java.io.DataInput;
import java.io.DataOutput;
import java.io.IOException;
import java.nio.charset.StandardCharsets;

/**
 * A text value. A StringVal built from a null String is a null value, equal to makeNull().
 */
public class StringVal extends DataVal {
    private static final long serialVersionUID = 1L;

    protected String val;

    /**
     * Shared instance returned by every makeNull call, typed NULL_STRING, with a null val.
     */
    private static final StringVal STRING_NULL = new StringVal((String) null);

    public StringVal() {
        super(DataType.STRING);
        this.val = "";
    }

    public StringVal(String val) {
        super(val == null ? DataType.NULL_STRING : DataType.STRING);
        this.val = val;
    }

    public static StringVal makeNull() {
        return STRING_NULL;
    }

    /**
     * The text, or null for a null value.
     */
    public String getVal() {
        return val;
    }

    @Override
    public Object getUnderlyingValue() {
        return isNull() ? null : val;
    }

    /**
     * Reads an int byte count followed by that many UTF-8 bytes.
     */
    @Override
    public StringVal read(DataInput in) {
        try {
            int len = in.readInt();
            if (len < 0)
                throw new IOException("Invalid string length: " + len);
            byte[] bytes = new byte[len];
            in.readFully(bytes);
            val = new String(bytes, StandardCharsets.UTF_8);
            dataType = DataType.STRING;
        } catch (IOException e) {
            throw new RecordException(e);
        }
        return this;
    }

    /**
     * Writes the UTF-8 byte count as an int and then the bytes; null values write nothing.
     */
    @Override
    public void write(DataOutput out) {
        try {
            if (!isNull()) {
                byte[] bytes = val.getBytes(StandardCharsets.UTF_8);
                out.writeInt(bytes.length);
                out.write(bytes);
            }
        } catch (IOException e) {
            throw new RecordException(e);
        }
    }

    /**
     * Null first, then String.compareTo order. A null argument gives -2, and a non-StringVal
     * argument fails the cast.
     */
    @Override
    public int compareTo(DataVal dv) {
        if (dv == null)
            return -2;
        StringVal o = (StringVal) dv;
        if (o.isNull())
            return isNull() ? 0 : 1;
        if (isNull())
            return -1;
        int c = val.compareTo(o.val);
        return c < 0 ? -1 : (c == 0 ? 0 : 1);
    }

    @Override
    public int hashCode() {
        return 31 * dataType.toInt() + (val == null ? 0 : val.hashCode());
    }

    @Override
    public boolean equals(Object obj) {
        if (this == obj)
            return true;
        if (obj == null || getClass() != obj.getClass())
            return false;
        StringVal other = (StringVal) obj;
        if (dataType != other.dataType)
            return false;
        return val == null ? other.val == null : val.equals(other.val);
    }

    @Override
    public String toString() {
        return isNull() ? "NULL" : val;
    }
}
