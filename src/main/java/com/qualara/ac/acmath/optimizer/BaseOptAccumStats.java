package com.qualara.ac.acmath.optimizer;

/**
 * Accumulated statistics for the optimizers of this package ({@link UCPassiveOptimizer},
 * {@link com.qualara.ac.acmath.optimizer.lbfgs.LBFGSOptimizer}). It is the common accumulator
 * (see {@link com.qualara.ac.acmath.optimizer.common.BaseOptAccumStats} for the indicators and
 * the sign convention); subclasses define the model through update.
 */
public abstract class BaseOptAccumStats extends com.qualara.ac.acmath.optimizer.common.BaseOptAccumStats {

    /**
     * Creates an empty object, to be filled by deserialization.
     */
    public BaseOptAccumStats() {
        super();
    }

    /**
     * Creates the accumulators for nEstParams parameters, accumulating objective function,
     * gradient and observed Hessian.
     */
    public BaseOptAccumStats(int nEstParams) {
        super(nEstParams);
    }

    /**
     * Creates the accumulators for nEstParams parameters and the given indicator.
     */
    public BaseOptAccumStats(int nEstParams, int accumStatsIndicator) {
        super(nEstParams, accumStatsIndicator);
    }
}
