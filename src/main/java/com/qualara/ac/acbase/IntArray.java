package com.qualara.ac.acbase;

/**
 * The growable int array under this package's name (the older flat layout of acbase); see
 * com.qualara.ac.acbase.collections.IntArray. It is a serializable object of the flat layout too,
 * so it can travel as an instruction or result there.
 */
public class IntArray extends com.qualara.ac.acbase.collections.IntArray implements ACSerializable {

    public IntArray() {
        super();
    }

    public IntArray(int capacity) {
        super(capacity);
    }
}
