package com.qualara.ac.acmath.optimizer;

import com.qualara.math.matrix.DenseSymMatrix;

/**
 * Unconstrained passive Newton-Raphson optimizer with step halving, for this package's settings
 * and stop reasons. The work is done by
 * {@link com.qualara.ac.acmath.optimizer.newton.UCPassiveOptimizer} (see there for the
 * algorithm, the indicators and the sign convention).
 */
public class UCPassiveOptimizer {

    /** the optimizer doing the work */
    private final com.qualara.ac.acmath.optimizer.newton.UCPassiveOptimizer optimizer;

    /**
     * Creates an optimizer for nEstParams parameters; the settings are read now.
     */
    public UCPassiveOptimizer(int nEstParams, OptimSettings optimSettings) {
        optimizer = new com.qualara.ac.acmath.optimizer.newton.UCPassiveOptimizer(nEstParams,
                optimSettings.toCommon());
    }

    /**
     * Sets the start values.
     *
     * @return false if estParams does not fit
     */
    public boolean initialize(double[] estParams) {
        return optimizer.initialize(estParams);
    }

    /** @return the indicator of the statistics needed next (0 to 3) */
    public int getAccumStatsIndicator() {
        return optimizer.getAccumStatsIndicator();
    }

    /**
     * Moves the optimizer on with statistics accumulated as asked.
     *
     * @return true if the optimizer has stopped
     */
    public boolean processAccumStats(BaseOptAccumStats accumStats) {
        return optimizer.processAccumStats(accumStats);
    }

    /** @return the current estimates (the optimizer's array) */
    public double[] getEstParams() {
        return optimizer.getEstParams();
    }

    /**
     * Copies the current estimates into estParams.
     *
     * @return false if estParams is too short
     */
    public boolean getEstParams(double[] estParams) {
        return optimizer.getEstParams(estParams);
    }

    /** @return the start point of the step-halving points */
    public double[] getEstParamsForStepHalving() {
        return optimizer.getEstParamsForStepHalving();
    }

    /** @return the direction of the step-halving points */
    public double[] getEstParamsChgForStepHalving() {
        return optimizer.getEstParamsChgForStepHalving();
    }

    /** @return the coefficient of the first step-halving point */
    public double getInitCoefForStepHalving() {
        return optimizer.getInitCoefForStepHalving();
    }

    /** @return the generalized inverse of the last Hessian */
    public DenseSymMatrix getHessianGI() {
        return optimizer.getHessianGI();
    }

    /** @return the number of completed iterations */
    public int getNIterations() {
        return optimizer.getNIterations();
    }

    /** @return the objective function at the final estimates */
    public double getObjFunFinal() {
        return optimizer.getObjFunFinal();
    }

    /** @return why the optimizer stopped (NOT_ALL while running) */
    public ConverCrit getStopReason() {
        return ConverCrit.fromCommon(optimizer.getStopReason());
    }
}
