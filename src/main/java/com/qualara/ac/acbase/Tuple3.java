package com.qualara.ac.acbase;

/**
 * The mutable triple under this package's name (the older flat layout of acbase); see
 * com.qualara.ac.acbase.tuple.Tuple3.
 */
public class Tuple3<A, B, C> extends com.qualara.ac.acbase.tuple.Tuple3<A, B, C> {

    public Tuple3() {
        super();
    }

    public Tuple3(A first, B second, C third) {
        super(first, second, third);
    }
}
