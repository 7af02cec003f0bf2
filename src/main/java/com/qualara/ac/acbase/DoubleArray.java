package com.qualara.ac.acbase;

/**
 * The growable double array under this package's name (the older flat layout of acbase); see
 * com.qualara.ac.acbase.collections.DoubleArray.
 */
public class DoubleArray extends com.qualara.ac.acbase.collections.DoubleArray {

    public DoubleArray() {
        super();
    }
}
