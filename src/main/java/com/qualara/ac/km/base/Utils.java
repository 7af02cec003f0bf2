package com.qualara.ac.km.base;

import com.qualara.ac.acbase.tuple.IIPair;
import com.qualara.ac.km.settings.Settings;

/**
 * Helpers of the non-parametric lifetime distributions.
 */
public class Utils {

    /**
     * Whether a survival distribution is estimated for the stratum and group of key: for each one
     * when there are strata or groups, and for all records, key (-1, -1), only when there are none.
     */
    public static boolean isComputeDistribution(Settings settings, IIPair key) {
        boolean sliced = (settings.getGroupFieldIndexes() != null && settings.getGroupFieldIndexes().length > 0)
                || (settings.getStrataFieldIndexes() != null && settings.getStrataFieldIndexes().length > 0);
        return !sliced || key.first != -1 || key.second != -1;
    }
}
