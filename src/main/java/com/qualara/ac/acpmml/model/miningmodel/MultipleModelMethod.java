package com.qualara.ac.acpmml.model.miningmodel;

/**
 * Method used to combine the results of the segments of a segmentation.
 */
public enum MultipleModelMethod {
    /**
     * Fallback returned by fromString for any name that matches no constant.
     */
    unknown,
    /**
     * compare the predicted values of all models.
     */
    majorityVote,

    /**
     * compare the predicted values of all models.
     */
    weightedMajorityVote,

    /**
     * average the predicted values
     */
    average,

    /**
     * average the predicted values using weights
     */
    weightedAverage,

    /**
     * take the median of the predicted values
     */
    median,

    /**
     * For each segment select the maximum of the predicted values.
     */
    max,

    /**
     * compute the sum the predicted values.
     */
    sum,

    /**
     * select the classification/regression of the first segment that returns true for its predicate.
     */
    selectFirst,

    /**
     * classifies all segments with true predicates.
     */
    selectAll,

    /**
     * to compute the model chain.
     */
    modelChain,

    /**
     * the weighted median of the predicted values (PMML 4.3; earlier documents name it in a
     * qualara.com Extension of the Segmentation).
     */
    weightedMedian;


    /**
     * Matches constant names exactly, with case sensitivity. A null or unmatched value yields
     * unknown instead of throwing.
     */
    public static MultipleModelMethod fromString(String value) {
        for (MultipleModelMethod t : MultipleModelMethod.values()) {
            if (t.name().equals(value)) {
                return t;
            }
        }
        return unknown;
    }
}
