package com.qualara.ac.paramdistfit.medianrank;

/**
 * What a probability function evaluates: the cumulative probability F(t), or the density times
 * the time, f(t) t, the integrand of the mean of a time.
 */
public enum ProbFunctionType {
    CumProb,
    DensityTimesT
}
