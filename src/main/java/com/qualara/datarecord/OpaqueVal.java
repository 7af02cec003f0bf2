package com.qualara.datarecord;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInput;
import java.io.DataOutput;
import java.io.IOException;
import java.io.InputStream;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.nio.ByteBuffer;

/**
 * A block of bytes that the record layer does not interpret (serialized models, statistics ...).
 * The bytes are held in a heap ByteBuffer, so getVal().array() gives them.
 */
public class OpaqueVal extends DataVal {
    private static final long serialVersionUID = 1L;

    private transient ByteBuffer val;

    /**
     * Shared instance returned by every makeNull call, typed NULL_OPAQUE, with no bytes.
     */
    private static final OpaqueVal OPAQUE_NULL = new OpaqueVal(DataType.NULL_OPAQUE);

    /**
     * An empty value, to be filled by read.
     */
    public OpaqueVal() {
        super(DataType.OPAQUE);
        this.val = ByteBuffer.wrap(new byte[0]);
    }

    /**
     * Keeps the given buffer itself; it should be a heap buffer whose remaining bytes are the value.
     */
    public OpaqueVal(ByteBuffer val) {
        super(DataType.OPAQUE);
        this.val = val == null ? ByteBuffer.wrap(new byte[0]) : val;
    }

    /**
     * Reads the stream to its end; the stream is not closed. A read error is a RecordException.
     */
    public OpaqueVal(InputStream in) {
        super(DataType.OPAQUE);
        ByteArrayOutputStream bos = new ByteArrayOutputStream();
        byte[] buf = new byte[8192];
        try {
            int len;
            while ((len = in.read(buf)) != -1)
                bos.write(buf, 0, len);
        } catch (IOException e) {
            throw new RecordException(e);
        }
        this.val = ByteBuffer.wrap(bos.toByteArray());
    }

    private OpaqueVal(DataType nullType) {
        super(nullType);
        this.val = ByteBuffer.wrap(new byte[0]);
    }

    public static OpaqueVal makeNull() {
        return OPAQUE_NULL;
    }

    public ByteBuffer getVal() {
        return val;
    }

    /**
     * A fresh stream over the remaining bytes of the buffer; the buffer's position is not moved.
     */
    public InputStream asInputStream() {
        return new ByteArrayInputStream(toBytes());
    }

    private byte[] toBytes() {
        ByteBuffer dup = val.duplicate();
        byte[] bytes = new byte[dup.remaining()];
        dup.get(bytes);
        return bytes;
    }

    @Override
    public Object getUnderlyingValue() {
        return isNull() ? null : val;
    }

    /**
     * Reads an int byte count followed by the bytes.
     */
    @Override
    public OpaqueVal read(DataInput in) {
        try {
            int len = in.readInt();
            if (len < 0)
                throw new IOException("Invalid opaque length: " + len);
            byte[] bytes = new byte[len];
            in.readFully(bytes);
            val = ByteBuffer.wrap(bytes);
            dataType = DataType.OPAQUE;
        } catch (IOException e) {
            throw new RecordException(e);
        }
        return this;
    }

    /**
     * Writes the remaining byte count as an int and then the bytes; null values write nothing.
     */
    @Override
    public void write(DataOutput out) {
        try {
            if (!isNull()) {
                byte[] bytes = toBytes();
                out.writeInt(bytes.length);
                out.write(bytes);
            }
        } catch (IOException e) {
            throw new RecordException(e);
        }
    }

    /**
     * Null first, then the remaining bytes compared as unsigned, shorter prefix first. A null
     * argument gives -2, and a non-OpaqueVal argument fails the cast.
     */
    @Override
    public int compareTo(DataVal dv) {
        if (dv == null)
            return -2;
        OpaqueVal o = (OpaqueVal) dv;
        if (o.isNull())
            return isNull() ? 0 : 1;
        if (isNull())
            return -1;
        byte[] a = toBytes();
        byte[] b = o.toBytes();
        int n = Math.min(a.length, b.length);
        for (int i = 0; i < n; i++) {
            int c = (a[i] & 0xff) - (b[i] & 0xff);
            if (c != 0)
                return c < 0 ? -1 : 1;
        }
        return a.length < b.length ? -1 : (a.length == b.length ? 0 : 1);
    }

    @Override
    public int hashCode() {
        return 31 * dataType.toInt() + java.util.Arrays.hashCode(toBytes());
    }

    @Override
    public boolean equals(Object obj) {
        if (this == obj)
            return true;
        if (obj == null || getClass() != obj.getClass())
            return false;
        OpaqueVal other = (OpaqueVal) obj;
        return dataType == other.dataType && java.util.Arrays.equals(toBytes(), other.toBytes());
    }

    @Override
    public String toString() {
        return isNull() ? "NULL" : "OPAQUE[" + val.remaining() + " bytes]";
    }

    private void writeObject(ObjectOutputStream out) throws IOException {
        out.defaultWriteObject();
        byte[] bytes = toBytes();
        out.writeInt(bytes.length);
        out.write(bytes);
    }

    private void readObject(ObjectInputStream in) throws IOException, ClassNotFoundException {
        in.defaultReadObject();
        byte[] bytes = new byte[in.readInt()];
        in.readFully(bytes);
        val = ByteBuffer.wrap(bytes);
    }
}
