package com.qualara.ac.acmath;

/**
 * Provisional means and cross-products; see
 * {@link com.qualara.ac.acmath.accumstats.ProvMeans}.
 */
public class ProvMeans extends com.qualara.ac.acmath.accumstats.ProvMeans {

    /**
     * Creates an empty object, to be filled by deserialization.
     */
    public ProvMeans() {
        super();
    }

    /**
     * Creates the accumulators for nVars variables (see
     * {@link com.qualara.ac.acmath.accumstats.ProvMeans#ProvMeans(int, boolean)}).
     */
    public ProvMeans(int nVars, boolean hasIntercept) {
        super(nVars, hasIntercept);
    }
}
