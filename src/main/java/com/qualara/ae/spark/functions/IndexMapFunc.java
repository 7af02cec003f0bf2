package com.qualara.ae.spark.functions;

import com.qualara.mapreduce.Binary;

import java.util.Iterator;

import org.apache.spark.api.java.function.Function2;

import scala.Tuple2;

/**
 * Tags each pair of a partition with the task id of the partition (its index plus an offset, so
 * that the partitions of several inputs get distinct ids).
 */
public class IndexMapFunc implements Function2<Integer, Iterator<Tuple2<Binary, Binary>>, Iterator<Tuple2<Tuple2<Integer, Binary>, Binary>>> {

    private static final long serialVersionUID = 1L;

    private final int offset;

    public IndexMapFunc() {
        this(0);
    }

    public IndexMapFunc(int offset) {
        this.offset = offset;
    }

    @Override
    public Iterator<Tuple2<Tuple2<Integer, Binary>, Binary>> call(final Integer index, final Iterator<Tuple2<Binary, Binary>> pairs) {
        return new Iterator<Tuple2<Tuple2<Integer, Binary>, Binary>>() {
            @Override
            public boolean hasNext() {
                return pairs.hasNext();
            }

            @Override
            public Tuple2<Tuple2<Integer, Binary>, Binary> next() {
                Tuple2<Binary, Binary> pair = pairs.next();
                return new Tuple2<Tuple2<Integer, Binary>, Binary>(new Tuple2<Integer, Binary>(index + offset, pair._1()), pair._2());
            }
        };
    }
}
