package com.qualara.ac.paramdistfit.mr;

/**
 * The map/reduce jobs of the distribution fitting: the data preparation, the fit of each group's
 * data held by its reducer, the fit of pairs of groups for their comparison, and, for data too big
 * for one reducer, the start values and fits run over the data in passes, with their goodness of
 * fit and group comparisons.
 */
public enum MapReduceJob {
    DATA_PREP,
    ESTIMATION,
    POST_ESTIMATION,
    BIG_DATA_INIT_VALUES,
    BIG_DATA_ESTIMATION,
    BIG_DATA_GOODNESS_INIT,
    BIG_DATA_GOODNESS_ESTIMATION,
    BIG_DATA_GROUP_COMP_INIT,
    BIG_DATA_GROUP_COMP_ESTIMATION;

    /**
     * Exact match on the constant name; an unknown or null name returns null.
     */
    public static MapReduceJob fromString(String name) {
        for (MapReduceJob job : values()) {
            if (job.name().equals(name)) {
                return job;
            }
        }
        return null;
    }
}
