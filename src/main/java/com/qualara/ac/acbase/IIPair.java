package com.qualara.ac.acbase;

/**
 * The pair of ints under this package's name (the older flat layout of acbase); see
 * com.qualara.ac.acbase.tuple.IIPair.
 */
public class IIPair extends com.qualara.ac.acbase.tuple.IIPair {

    public IIPair() {
        super();
    }

    public IIPair(int first, int second) {
        super(first, second);
    }
}
