package com.qualara.ac.acmath.optimizer.common;

import com.qualara.math.matrix.DenseSymMatrix;

/**
 * A passive optimizer does not evaluate the objective function itself. It tells the caller what
 * statistics it needs next ({@link #getAccumStatsIndicator()}), the caller accumulates them at
 * the current parameter estimates ({@link #getEstParams()}) in a pass over the data and hands them
 * back ({@link #processAccumStats(BaseOptAccumStats)}), until the optimizer stops.
 * <p>
 * Accumulated-statistics indicators: 0 - objective function only; 1 - objective function,
 * gradient and expected (Fisher scoring) Hessian; 2 - objective function, gradient and observed
 * (Newton-Raphson) Hessian; 3 - objective function at every step-halving point; 4 - objective
 * function and gradient.
 */
public interface PassiveOptimizer {

    /**
     * States of a passive optimizer.
     */
    public static enum OptimState {
        /** no start values yet */
        Uninitialized,
        /** start values set; waiting for the statistics at them */
        Initialized,
        /** searching along the current direction (step halving) */
        InnerLoop,
        /** a step was accepted; waiting for the full statistics at the new point */
        AfterInnerLoop,
        /** finished; see the stop reason */
        Stopped,
        /** used out of order; no further processing */
        Invalid
    }

    /**
     * Sets the start values.
     *
     * @return false if estParams does not fit
     */
    boolean initialize(double[] estParams);

    /** @return the indicator of the statistics needed next */
    int getAccumStatsIndicator();

    /**
     * Moves the optimizer on with statistics accumulated as asked.
     *
     * @return true if the optimizer has stopped
     */
    boolean processAccumStats(BaseOptAccumStats accumStats);

    /** @return the current state */
    OptimState getState();

    /** @return the number of completed iterations */
    int getNIterations();

    /** @return why the optimizer stopped (NOT_ALL while running) */
    ConverCrit getStopReason();

    /** @return the current parameter estimates */
    double[] getEstParams();

    /** @return the objective function value at the final estimates */
    double getObjFunFinal();

    /** @return the generalized inverse of the Hessian at the final estimates */
    DenseSymMatrix getHessianGI();
}
