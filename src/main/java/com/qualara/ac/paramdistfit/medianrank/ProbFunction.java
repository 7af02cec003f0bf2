package com.qualara.ac.paramdistfit.medianrank;

import com.qualara.ac.acmath.util.ContFunction;

/**
 * The cumulative probability or the density times the time of a lifetime distribution at given
 * parameters, for the ReliaSoft median rank regression.
 */
public abstract class ProbFunction implements ContFunction {

    protected double[] params = null;

    private ProbFunctionType functionType = ProbFunctionType.CumProb;

    public void setParams(double[] params) {
        this.params = params.clone();
    }

    public void setFunctionType(ProbFunctionType functionType) {
        this.functionType = functionType;
    }

    /**
     * F(t) or f(t) t as the function type says; 0 at and below 0.
     */
    @Override
    public double eval(double t) {
        if (!(t > 0)) {
            return 0;
        }
        return functionType == ProbFunctionType.CumProb ? cumProb(t) : density(t) * t;
    }

    public double eval(Double t) {
        return eval(t.doubleValue());
    }

    protected abstract double cumProb(double t);

    protected abstract double density(double t);
}
