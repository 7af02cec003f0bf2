package com.qualara.mapreduce.task;

import com.qualara.mapreduce.Binary;

/**
 * Takes the key/value pairs a task produces.
 */
public interface Emitter<K extends Binary, V extends Binary> {

    void emit(K key, V value);

    /**
     * Tells that the task is still working although it emits nothing for now.
     */
    void inProgress();
}
