package com.qualara.ac.acbase.efbining;

import com.qualara.ac.acbase.tuple.Tuple2;

/**
 * A bin together with the index of the list it came from, for merging several sorted bin lists.
 * Ordered by the bin's lower bound, then its upper bound, then the list index.
 */
public class Tuple2Bin extends Tuple2<ScaBin, Integer> implements Comparable<Tuple2Bin> {

    public Tuple2Bin(ScaBin bin, Integer listIndex) {
        super(bin, listIndex);
    }

    @Override
    public int compareTo(Tuple2Bin other) {
        int c = Double.compare(first.lower, other.first.lower);
        if (c == 0) {
            c = Double.compare(first.upper, other.first.upper);
        }
        if (c == 0) {
            c = second.compareTo(other.second);
        }
        return c;
    }
}
