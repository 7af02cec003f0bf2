package com.qualara.ac.cluster.twostep.mapreduce;

/**
 * A mapper result that chooses the record columns it reads (TwoStepMapper uses every input
 * variable otherwise).
 */
public interface FeaturesProducer {
    /**
     * @return the indexes in the VarList of the columns to encode, in the order the result reads
     *         them
     */
    int[] getFeaturesIndex();
}
