/*
 * Declares a task that maps one Binary key-value input pair, handing Binary key-value outputs to
 * the supplied emitter instead of returning them.
 */
package com.qualara.mapreduce.task;

import com.qualara.mapreduce.Binary;

public interface Map<K_IN extends Binary, V_IN extends Binary, K_OUT extends Binary, V_OUT extends Binary> extends Task {
    void map(K_IN key, V_IN value, Emitter<K_OUT, V_OUT> emitter);
}
