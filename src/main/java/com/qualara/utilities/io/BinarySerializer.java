package com.qualara.utilities.io;

import java.io.DataOutput;
import java.io.IOException;

/**
 * The writing side of the engine's binary record encoding: a DataOutput that writes through to the
 * wrapped output in DataOutput's big-endian format, so values written here are read back by
 * {@link BinaryDeserializer} over the same bytes (or by any DataInput). Record and value writers
 * (RecordBinary, DataVal.write) take either type.
 */
public class BinarySerializer implements DataOutput {

    private final DataOutput out;

    public BinarySerializer(DataOutput out) {
        if (out == null)
            throw new IllegalArgumentException("output is null"); //$NON-NLS-1$
        this.out = out;
    }

    /**
     * @return the wrapped output
     */
    public DataOutput getOutput() {
        return out;
    }

    @Override
    public void write(int b) throws IOException {
        out.write(b);
    }

    @Override
    public void write(byte[] b) throws IOException {
        out.write(b);
    }

    @Override
    public void write(byte[] b, int off, int len) throws IOException {
        out.write(b, off, len);
    }

    @Override
    public void writeBoolean(boolean v) throws IOException {
        out.writeBoolean(v);
    }

    @Override
    public void writeByte(int v) throws IOException {
        out.writeByte(v);
    }

    @Override
    public void writeShort(int v) throws IOException {
        out.writeShort(v);
    }

    @Override
    public void writeChar(int v) throws IOException {
        out.writeChar(v);
    }

    @Override
    public void writeInt(int v) throws IOException {
        out.writeInt(v);
    }

    @Override
    public void writeLong(long v) throws IOException {
        out.writeLong(v);
    }

    @Override
    public void writeFloat(float v) throws IOException {
        out.writeFloat(v);
    }

    @Override
    public void writeDouble(double v) throws IOException {
        out.writeDouble(v);
    }

    @Override
    public void writeBytes(String s) throws IOException {
        out.writeBytes(s);
    }

    @Override
    public void writeChars(String s) throws IOException {
        out.writeChars(s);
    }

    @Override
    public void writeUTF(String s) throws IOException {
        out.writeUTF(s);
    }
}
