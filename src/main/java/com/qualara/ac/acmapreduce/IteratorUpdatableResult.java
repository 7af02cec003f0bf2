package com.qualara.ac.acmapreduce;

/**
 * A map-reduce result that a map task accumulates over its records.
 */
public interface IteratorUpdatableResult extends MapReduceResult, IteratorUpdatable {
}
