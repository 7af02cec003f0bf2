/*
 * Meant for a partition-indexed map over grouped data. It wraps the partition's iterator lazily,
 * so each (key, values) group becomes ((partition index, key), values). Later steps can then tell
 * which partition a group came from.
 */
package com.qualara.ae.spark.functions;

import com.qualara.mapreduce.Binary;

import java.util.Iterator;

import org.apache.spark.api.java.function.Function2;

import scala.Tuple2;

/**
 * Tags each group of a partition with the task id of the partition (its index).
 */
public class IndexGroupByFunc implements Function2<Integer, Iterator<Tuple2<Binary, Iterable<Binary>>>, Iterator<Tuple2<Tuple2<Integer, Binary>, Iterable<Binary>>>> {

    private static final long serialVersionUID = 1L;

    @Override
    public Iterator<Tuple2<Tuple2<Integer, Binary>, Iterable<Binary>>> call(final Integer index, final Iterator<Tuple2<Binary, Iterable<Binary>>> groups) {
        // Nothing is copied or buffered. Each next() pulls one group from the wrapped iterator, so
        // the result can be walked only once. For example, index 2 and group (k, [v1, v2]) give
        // ((2, k), [v1, v2]).
        return new Iterator<Tuple2<Tuple2<Integer, Binary>, Iterable<Binary>>>() {
            @Override
            public boolean hasNext() {
                return groups.hasNext();
            }

            @Override
            public Tuple2<Tuple2<Integer, Binary>, Iterable<Binary>> next() {
                Tuple2<Binary, Iterable<Binary>> group = groups.next();
                return new Tuple2<Tuple2<Integer, Binary>, Iterable<Binary>>(new Tuple2<Integer, Binary>(index, group._1()), group._2());
            }
        };
    }
}
