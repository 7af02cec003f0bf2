package com.qualara.mapreduce.task;

import com.qualara.mapreduce.Binary;
import com.qualara.utilities.functional.Tuple2;

import java.util.Iterator;

/**
 * A map task that pulls its input pairs itself.
 */
public interface PollMap<K_IN extends Binary, V_IN extends Binary, K_OUT extends Binary, V_OUT extends Binary> extends Task {

    void map(Iterator<Tuple2<K_IN, V_IN>> input, Emitter<K_OUT, V_OUT> emitter);
}
