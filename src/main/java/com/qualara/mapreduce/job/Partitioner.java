package com.qualara.mapreduce.job;

import com.qualara.mapreduce.Binary;

/**
 * Tells the reducer (0 .. partitions - 1) a map output pair goes to.
 */
public interface Partitioner<K extends Binary, V extends Binary> {

    int getPartition(K key, V value, int partitions);
}
