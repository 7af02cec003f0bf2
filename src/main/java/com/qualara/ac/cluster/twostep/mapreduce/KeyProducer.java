package com.qualara.ac.cluster.twostep.mapreduce;

/**
 * A mapper result that chooses the key it is emitted under (TwoStepMapper uses the task id
 * otherwise).
 */
public interface KeyProducer {
    String getKey();
}
