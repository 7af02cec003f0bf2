package com.qualara.ac.acpmml.model.randomforest;

/**
 * The method used to combine the results of multiple models.
 */
public enum MultipleModelMethod {
    /**
     * unknown
     */
    unknown,
    /**
     * majorityVote
     */
    majorityVote,
    /**
     * weightedMajorityVote
     */
    weightedMajorityVote,
    /**
     * average
     */
    average,
    /**
     * weightedAverage
     */
    weightedAverage,
    /**
     * median
     */
    median,
    /**
     * max
     */
    max,
    /**
     * sum
     */
    sum,
    /**
     * selectFirst
     */
    selectFirst,
    /**
     * selectAll
     */
    selectAll,
    /**
     * modelChain
     */
    modelChain;

    /**
     * convert string to enum
     *
     * @param value -
     * @return MultipleModelMethod, or unknown if no constant has that name
     */
    public static MultipleModelMethod fromString(String value) {
        // The match is exact and case-sensitive against the constant names, so "MajorityVote" does
        // not match; a null value matches no constant.
        for (MultipleModelMethod t : MultipleModelMethod.values()) {
            if (t.name().equals(value)) {
                return t;
            }
        }
        // Unrecognised, differently cased or null names fall back to unknown rather than throwing,
        // so callers must check for unknown themselves.
        return unknown;
    }
}
