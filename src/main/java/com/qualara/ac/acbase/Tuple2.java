package com.qualara.ac.acbase;

/**
 * The mutable pair under this package's name (the older flat layout of acbase); see
 * com.qualara.ac.acbase.tuple.Tuple2.
 */
public class Tuple2<A, B> extends com.qualara.ac.acbase.tuple.Tuple2<A, B> {

    public Tuple2() {
        super();
    }

    public Tuple2(A first, B second) {
        super(first, second);
    }

    @Override
    public Tuple2<A, B> clone() {
        return (Tuple2<A, B>) super.clone();
    }
}
