package com.qualara.utilities.io;

import java.io.DataInput;
import java.io.IOException;

/**
 * The reading side of the engine's binary record encoding: a DataInput that reads through from
 * the wrapped input, so it reads back what {@link BinarySerializer} wrote. Record and value
 * readers (RecordBinary, DataVal.read) take either type.
 */
public class BinaryDeserializer implements DataInput {

    private final DataInput in;

    public BinaryDeserializer(DataInput in) {
        if (in == null)
            throw new IllegalArgumentException("input is null"); //$NON-NLS-1$
        this.in = in;
    }

    /**
     * @return the wrapped input
     */
    public DataInput getInput() {
        return in;
    }

    @Override
    public void readFully(byte[] b) throws IOException {
        in.readFully(b);
    }

    @Override
    public void readFully(byte[] b, int off, int len) throws IOException {
        in.readFully(b, off, len);
    }

    @Override
    public int skipBytes(int n) throws IOException {
        return in.skipBytes(n);
    }

    @Override
    public boolean readBoolean() throws IOException {
        return in.readBoolean();
    }

    @Override
    public byte readByte() throws IOException {
        return in.readByte();
    }

    @Override
    public int readUnsignedByte() throws IOException {
        return in.readUnsignedByte();
    }

    @Override
    public short readShort() throws IOException {
        return in.readShort();
    }

    @Override
    public int readUnsignedShort() throws IOException {
        return in.readUnsignedShort();
    }

    @Override
    public char readChar() throws IOException {
        return in.readChar();
    }

    @Override
    public int readInt() throws IOException {
        return in.readInt();
    }

    @Override
    public long readLong() throws IOException {
        return in.readLong();
    }

    @Override
    public float readFloat() throws IOException {
        return in.readFloat();
    }

    @Override
    public double readDouble() throws IOException {
        return in.readDouble();
    }

    /**
     * Delegates to the wrapped input; DataInputStream and RandomAccessFile support it.
     */
    @Override
    @SuppressWarnings("deprecation")
    public String readLine() throws IOException {
        return in.readLine();
    }

    @Override
    public String readUTF() throws IOException {
        return in.readUTF();
    }
}
