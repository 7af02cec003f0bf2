/*
 * Variant of BinaryEmitter that keeps keys as live Binary objects and serializes only the values,
 * so keys come back by reference while values are rebuilt from bytes on each iteration. It
 * declares its own out, valueClass and binSize fields, which hide those of BinaryEmitter. Its
 * iterable and emit work only on these fields, while toByte and asBinary are inherited.
 */
package com.qualara.ae.spark.jobs.join;

import com.qualara.ae.spark.jobs.BinaryEmitter;
import com.qualara.mapreduce.Binary;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import org.apache.log4j.Level;
import org.apache.log4j.Logger;

import scala.Tuple2;

/**
 * Emit values that are embedded in byte array.
 *
 */
public class BinaryValueEmitter extends BinaryEmitter {

    private static final Logger log = Logger.getLogger(BinaryEmitter.class);

    /** The collected output key/value pairs. */
    protected List<Tuple2<Binary, byte[]>> out = new ArrayList<Tuple2<Binary, byte[]>>();

    /** The class of value's concrete class */
    protected Class<Binary> valueClass;

    /**
     * Counts value bytes only; keys add nothing here because they are not serialized.
     */
    protected long binSize;

    /**
     * Creates a new emitter.
     */
    public BinaryValueEmitter() {
    }

    @Override
    public Iterable<Tuple2<Binary, Binary>> iterable() {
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
                        // The key is the same object that was passed to emit, so any change made
                        // to it after emitting shows up here.
                        Tuple2<Binary, byte[]> tuple = out.get(position++);
                        Binary value = asBinary(tuple._2(), valueClass);
                        return new Tuple2<Binary, Binary>(tuple._1(), value);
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
            // Pairs with a null value are dropped; a null key is stored as is, since only the
            // value is serialized.
            if (value != null) {
                if (valueClass == null) {
                    valueClass = (Class<Binary>) value.getClass();
                }
                byte[] valueBlob = toByte(value);
                binSize += valueBlob.length;
                // The key object is stored without copying, so a caller that reuses one mutable
                // key across emits must expect every stored pair to share it.
                out.add(new Tuple2<Binary, byte[]>(key, valueBlob));
            }
        } catch (final Throwable e) {
            throw new RuntimeException(e);
        }
    }

}
