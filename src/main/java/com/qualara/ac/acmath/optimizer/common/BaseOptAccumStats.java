package com.qualara.ac.acmath.optimizer.common;

import com.qualara.math.matrix.DenseSymMatrix;

import java.util.Arrays;

/**
 * Statistics accumulated over the data for a passive optimizer (see {@link PassiveOptimizer}):
 * the objective function, its gradient and Hessian at the current parameter estimates, or the
 * objective function at every step-halving point. Subclasses define the model by implementing
 * {@link #update(double[], double)}.
 * <p>
 * Sign convention of the Newton optimizers: the gradient is the direction of improvement (the
 * negative gradient of an objective that is minimized, the gradient of one that is maximized) and
 * the Hessian is the positive (semi)definite curvature matrix, so the Newton step is H^-1 * g.
 */
public abstract class BaseOptAccumStats {

    /** number of estimated parameters */
    protected int nEstParams = 0;
    /** what to accumulate, see {@link PassiveOptimizer} */
    protected int accumStatsIndicator = 2;
    /** accumulated objective function */
    protected double objFun = 0.0;
    /** accumulated gradient */
    protected double[] gradient = null;
    /** accumulated Hessian */
    protected DenseSymMatrix hessian = null;
    /** objective function at each step-halving point */
    protected double[] objFunSHValues = null;
    /** number of step-halving points */
    protected int nStepHalvings = 0;
    /** parameter estimates at which the statistics are accumulated */
    protected double[] estParams = null;
    /** start point of the step-halving points */
    protected double[] estParamsCur = null;
    /** change (direction) along which the step-halving points lie */
    protected double[] estParamsChg = null;
    /** coefficient of the first step-halving point; point i is estParamsCur + initStep * 0.5^i * estParamsChg */
    protected double initStep = 1.0;
    /** accumulated case weight */
    protected double accumWeight = 0.0;
    /** smallest model probability of an observed response (separation checks) */
    protected double obsRespProbMin = 0.0;
    /** largest model probability of an observed response (separation checks) */
    protected double obsRespProbMax = 0.0;
    /** smallest model probability of any response (separation checks) */
    protected double compProbMin = 1.0;
    /** whether the objective function is minimized (else maximized) */
    protected boolean minimizeObjFun = true;

    /**
     * Creates an empty object, to be filled by deserialization.
     */
    public BaseOptAccumStats() {
    }

    /**
     * Creates the accumulators for nEstParams parameters, accumulating objective function,
     * gradient and observed Hessian.
     */
    public BaseOptAccumStats(int nEstParams) {
        this(nEstParams, 2);
    }

    /**
     * Creates the accumulators for nEstParams parameters and the given indicator.
     */
    public BaseOptAccumStats(int nEstParams, int accumStatsIndicator) {
        this.nEstParams = nEstParams;
        this.accumStatsIndicator = accumStatsIndicator;
        this.gradient = new double[nEstParams];
        this.hessian = new DenseSymMatrix(nEstParams);
        this.estParams = new double[nEstParams];
        this.objFunSHValues = new double[0];
    }

    /**
     * Adds one record with weight 1 (or the weight the record itself holds).
     *
     * @return false if the record was not used
     */
    public abstract boolean update(double[] record);

    /**
     * Adds one record with the given weight.
     *
     * @return false if the record was not used
     */
    public abstract boolean update(double[] record, double weight);

    /**
     * Clears the accumulated values and sets what to accumulate next.
     */
    public void reset(int accumStatsIndicator) {
        this.accumStatsIndicator = accumStatsIndicator;
        objFun = 0.0;
        accumWeight = 0.0;
        if (gradient != null) {
            Arrays.fill(gradient, 0.0);
        }
        if (hessian != null) {
            hessian.clear();
        }
        if (objFunSHValues == null || objFunSHValues.length != nStepHalvings) {
            objFunSHValues = new double[nStepHalvings];
        } else {
            Arrays.fill(objFunSHValues, 0.0);
        }
        obsRespProbMin = 0.0;
        obsRespProbMax = 0.0;
        compProbMin = 1.0;
    }

    /**
     * Negates the objective function, the gradient, the step-halving values and the Hessian, to
     * turn a maximization into a minimization or back.
     */
    public void changeSign() {
        objFun = -objFun;
        if (gradient != null) {
            for (int i = 0; i < gradient.length; i++) {
                gradient[i] = -gradient[i];
            }
        }
        if (objFunSHValues != null) {
            for (int i = 0; i < objFunSHValues.length; i++) {
                objFunSHValues[i] = -objFunSHValues[i];
            }
        }
        if (hessian != null) {
            hessian.changeSign();
        }
    }

    public int getAccumStatsIndicator() {
        return accumStatsIndicator;
    }

    public double getAccumWeight() {
        return accumWeight;
    }

    public double getObjFun() {
        return objFun;
    }

    public void setObjFun(double objFun) {
        this.objFun = objFun;
    }

    /** @return the gradient array itself */
    public double[] getGradient() {
        return gradient;
    }

    /**
     * Copies gradient in (the array is allocated if needed).
     */
    public void setGradient(double[] gradient) {
        if (this.gradient == null || this.gradient.length != gradient.length) {
            this.gradient = new double[gradient.length];
        }
        System.arraycopy(gradient, 0, this.gradient, 0, gradient.length);
    }

    /** @return the Hessian itself */
    public DenseSymMatrix getHessian() {
        return hessian;
    }

    /**
     * Copies hessian in.
     */
    public void setHessian(DenseSymMatrix hessian) {
        if (this.hessian == null) {
            this.hessian = new DenseSymMatrix(hessian);
        } else {
            hessian.copyTo(this.hessian);
        }
    }

    /** @return the step-halving values array itself */
    public double[] getObjFunSHValues() {
        return objFunSHValues;
    }

    /**
     * Copies the step-halving values into values.
     *
     * @return false if there are none or values is too short
     */
    public boolean getObjFunSHValues(double[] values) {
        if (objFunSHValues == null || values == null || values.length < objFunSHValues.length) {
            return false;
        }
        System.arraycopy(objFunSHValues, 0, values, 0, objFunSHValues.length);
        return true;
    }

    /**
     * Copies the step-halving values in; their number becomes the number of step halvings.
     */
    public void setObjFunSHValues(double[] values) {
        objFunSHValues = values.clone();
        nStepHalvings = values.length;
    }

    /**
     * Sets the number of step-halving points (the step-halving values are cleared).
     */
    public void setNStepHalvings(int nStepHalvings) {
        this.nStepHalvings = Math.max(0, nStepHalvings);
        objFunSHValues = new double[this.nStepHalvings];
    }

    /** @return the parameter estimates array itself */
    public double[] getEstParams() {
        return estParams;
    }

    /**
     * Copies the parameter estimates in (the array is allocated if needed).
     *
     * @return false if estParams is null
     */
    public boolean setEstParams(double[] estParams) {
        if (estParams == null) {
            return false;
        }
        if (this.estParams == null || this.estParams.length != estParams.length) {
            this.estParams = new double[estParams.length];
        }
        System.arraycopy(estParams, 0, this.estParams, 0, estParams.length);
        return true;
    }

    /**
     * Copies the start point of the step-halving points in.
     */
    public void setEstParamsCur(double[] estParamsCur) {
        this.estParamsCur = estParamsCur.clone();
    }

    /**
     * Copies the direction of the step-halving points in.
     */
    public void setEstParamsChg(double[] estParamsChg) {
        this.estParamsChg = estParamsChg.clone();
    }

    /**
     * Sets the coefficient of the first step-halving point.
     */
    public void setInitStep(double initStep) {
        this.initStep = initStep;
    }

    public void setMinimizeObjFun(boolean minimizeObjFun) {
        this.minimizeObjFun = minimizeObjFun;
    }

    /**
     * Copies the separation statistics into probs: [0] smallest probability of an observed
     * response, [1] largest probability of an observed response, [2] smallest probability of any
     * response.
     *
     * @return false if probs is too short
     */
    public boolean getProbs(double[] probs) {
        if (probs == null || probs.length < 3) {
            return false;
        }
        probs[0] = obsRespProbMin;
        probs[1] = obsRespProbMax;
        probs[2] = compProbMin;
        return true;
    }

    public void setObsRespProbMin(double value) {
        obsRespProbMin = value;
    }

    public void setObsRespProbMax(double value) {
        obsRespProbMax = value;
    }

    public void setCompProbMin(double value) {
        compProbMin = value;
    }
}
