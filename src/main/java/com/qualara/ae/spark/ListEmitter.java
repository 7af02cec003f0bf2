package com.qualara.ae.spark;

import com.qualara.mapreduce.Binary;
import com.qualara.mapreduce.task.Emitter;

import java.util.ArrayList;
import java.util.List;

import scala.Tuple2;

/**
 * Keeps the pairs a task emits in a list, which a Spark function hands on as its output.
 */
public class ListEmitter implements Emitter<Binary, Binary> {

    protected List<Tuple2<Binary, Binary>> pairs = new ArrayList<Tuple2<Binary, Binary>>();

    @Override
    public void emit(Binary key, Binary value) {
        pairs.add(new Tuple2<Binary, Binary>(key, value));
    }

    @Override
    public void inProgress() {
    }

    /**
     * The pairs emitted so far, in order.
     */
    public Iterable<Tuple2<Binary, Binary>> iterable() {
        return pairs;
    }
}
