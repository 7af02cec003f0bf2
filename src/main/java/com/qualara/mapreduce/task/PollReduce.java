package com.qualara.mapreduce.task;

import com.qualara.mapreduce.Binary;
import com.qualara.utilities.functional.Tuple2;

import java.util.Iterator;

/**
 * A reduce task that pulls its input pairs itself, in key order (pairs of one key one after
 * another).
 */
public interface PollReduce<K_IN extends Binary, V_IN extends Binary, K_OUT extends Binary, V_OUT extends Binary> extends Task {

    void reduce(Iterator<Tuple2<K_IN, V_IN>> input, Emitter<K_OUT, V_OUT> emitter);
}
