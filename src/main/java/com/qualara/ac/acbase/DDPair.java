package com.qualara.ac.acbase;

/**
 * The ordered pair of doubles under this package's name (the older flat layout of acbase); see
 * com.qualara.ac.acbase.tuple.DDPair.
 */
public class DDPair extends com.qualara.ac.acbase.tuple.DDPair {

    public DDPair() {
        super();
    }

    public DDPair(double first, double second) {
        super(first, second);
    }
}
