package com.qualara.ac.acbase;

/**
 * The growable int array under this package's name (the older flat layout of acbase); see
 * com.qualara.ac.acbase.collections.IntArray.
 */
public class IntArray extends com.qualara.ac.acbase.collections.IntArray {

    public IntArray() {
        super();
    }

    public IntArray(int capacity) {
        super(capacity);
    }
}
