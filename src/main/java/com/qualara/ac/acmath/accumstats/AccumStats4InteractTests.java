package com.qualara.ac.acmath.accumstats;

import java.util.List;

/**
 * Statistics accumulated over the data for testing an interaction of predictors with the
 * target. Accumulators of separate data parts are merged into one; accumulators of different
 * predictor combinations are ranked by their fit measure (natural order).
 */
public interface AccumStats4InteractTests extends Comparable<AccumStats4InteractTests> {

    /**
     * Merges the statistics of other (same predictors, other data) into this object.
     *
     * @return false if other does not fit
     */
    boolean merge(AccumStats4InteractTests other);

    /**
     * Merges every object of others into this one.
     *
     * @return false if one of them does not fit
     */
    boolean merge(List<? extends AccumStats4InteractTests> others);

    /** @return the measure used to rank interactions (missing until computed) */
    double getFitMeasure();

    /** @return the indices of the factors of the interaction */
    int[] getFactorIndices();

    /** @return the indices of the covariates of the interaction */
    int[] getCovariateIndices();

    /** @return the effect size of the interaction */
    double getEffectSize();

    /** @return the interestingness assigned to the interaction */
    double getInterestingness();

    /** Sets the interestingness of the interaction. */
    void setInterestingness(double val);

    /**
     * Books records left out for missing values: their unweighted count and their total weight.
     */
    void addMissingCounts(double unweightedMissCount, double weightedMissCount);
}
