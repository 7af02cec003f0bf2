/*
 * Overrides BinaryEmitter's byte conversion. Each key or value is stored as its writeFields output
 * passed through a deflater. When read, the bytes are inflated back into a new instance of the
 * given class.
 */
package com.qualara.ae.spark.jobs;

import com.qualara.mapreduce.Binary;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.zip.DeflaterOutputStream;
import java.util.zip.InflaterInputStream;

/**
 * A BinaryEmitter that keeps the emitted keys and values deflated until they are read.
 */
public class CompressedBinaryEmitter extends BinaryEmitter {

    @Override
    protected byte[] toByte(Binary item) throws IOException {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        DataOutputStream out = new DataOutputStream(new DeflaterOutputStream(bytes));
        item.writeFields(out);
        // Closing the stream finishes the deflater, which writes the last compressed bytes.
        // toByteArray must therefore come after the close.
        out.close();
        return bytes.toByteArray();
    }

    @Override
    protected Binary asBinary(byte[] blob, Class<Binary> clazz) {
        if (blob == null)
            return null;
        try {
            // The class needs a public no-argument constructor. Any failure while creating or
            // reading the item is rethrown as a RuntimeException, and a null blob gives null.
            Binary item = clazz.newInstance();
            DataInputStream in = new DataInputStream(new InflaterInputStream(new ByteArrayInputStream(blob)));
            item.readFields(in);
            in.close();
            return item;
        } catch (Exception e) {
            throw new RuntimeException(e);
        }
    }
}
