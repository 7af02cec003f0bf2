/*
 * Collects mapper output by serializing each key and value with Binary.writeFields into byte
 * arrays as they are emitted, and turns them back into Binary objects only when the results are
 * iterated. emit takes the concrete key and value classes from the first pair with a non-null
 * value. iterable then uses those classes to create fresh instances through their no-argument
 * constructors and fill them with readFields. binSize keeps a running total of the serialized
 * bytes and is used only for logging.
 */
package com.qualara.ae.spark.jobs;

import com.qualara.ae.spark.ListEmitter;
import com.qualara.mapreduce.Binary;
import com.qualara.utilities.io.IOUtils;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import org.apache.log4j.Level;
import org.apache.log4j.Logger;

import scala.Tuple2;

/**
 * Emit classes encoded in byte array.
 *
 */
public class BinaryEmitter extends ListEmitter {

    private static final Logger log = Logger.getLogger(BinaryEmitter.class);

    /** The collected output key/value pairs. */
    protected List<Tuple2<byte[], byte[]>> out = new ArrayList<Tuple2<byte[], byte[]>>();

    /** The class of value's concrete class */
    protected Class<Binary> valueClass;
    /** The class of key's concrete class */
    protected Class<Binary> keyClass;

    /**
     * Sum of key and value blob lengths over all pairs held in out; for a 10-byte key and a
     * 30-byte value, one emit adds 40.
     */
    protected long binSize;

    /**
     * Creates a new emitter.
     */
    public BinaryEmitter() {
    }

    @Override
    public Iterable<Tuple2<Binary, Binary>> iterable() {
        // The size is captured once, so pairs emitted after iterable is called are not reached by
        // iterators created from it.
        final int size = out.size();
        if (log.isEnabledFor(Level.INFO)) {
            log.info("Request iterable over " + size + " items with " + binSize + " bytes");
        }
        return new Iterable<Tuple2<Binary, Binary>>() {
            @Override
            public Iterator<Tuple2<Binary, Binary>> iterator() {
                return new Iterator<Tuple2<Binary, Binary>>() {
                    int position = 0;

                    @Override
                    public boolean hasNext() {
                        return position < size;
                    }

                    @Override
                    public Tuple2<Binary, Binary> next() {
                        // Each call deserializes a fresh key and value, so iterating twice yields
                        // distinct objects holding the same data.
                        Tuple2<byte[], byte[]> tuple = out.get(position++);
                        Binary key = asBinary(tuple._1(), keyClass);
                        Binary value = asBinary(tuple._2(), valueClass);
                        return new Tuple2<Binary, Binary>(key, value);
                    }

                    public void remove() {
                        position++;
                    }
                };
            }
        };
    }

    @Override
    public void emit(Binary key, Binary value) {
        try {
            // Pairs with a null value are dropped; a null key with a non-null value fails with a
            // NullPointerException, which is wrapped below.
            if (value != null) {
                // The classes are fixed by the first stored pair, and every later key and value is
                // decoded as those classes, so all pairs must use the same concrete types.
                if (keyClass == null) {
                    keyClass = (Class<Binary>) key.getClass();
                }
                if (valueClass == null) {
                    valueClass = (Class<Binary>) value.getClass();
                }
                byte[] keyBlob = toByte(key);
                byte[] valueBlob = toByte(value);
                binSize += keyBlob.length;
                binSize += valueBlob.length;
                out.add(new Tuple2<byte[], byte[]>(keyBlob, valueBlob));
            }
        } catch (final Throwable e) {
            // Any failure, including an IOException from serialization, is rethrown unchecked
            // because emit declares no checked exceptions.
            throw new RuntimeException(e);
        }
    }

    protected byte[] toByte(Binary item) throws IOException {
        ByteArrayOutputStream recBytes = new ByteArrayOutputStream();
        DataOutputStream dos = new DataOutputStream(recBytes);
        try {
            item.writeFields(dos);
        } finally {
            IOUtils.close(dos);
        }
        return recBytes.toByteArray();
    }

    protected Binary asBinary(byte[] blob, Class<Binary> clazz) {
        // A null blob maps to a null Binary, though emit never stores one.
        if (blob == null) {
            return null;
        }
        ByteArrayInputStream recBytes = new ByteArrayInputStream(blob);
        DataInputStream in = new DataInputStream(recBytes);
        Binary rec = null;
        try {
            // The class needs an accessible no-argument constructor; without one, the failure
            // surfaces as a RuntimeException.
            rec = clazz.newInstance();

            rec.readFields(in);

        } catch (Exception e) {
            throw new RuntimeException(e);
        } finally {
            IOUtils.close(in);
        }
        return rec;
    }

    public void inProgress() {
    }

}
