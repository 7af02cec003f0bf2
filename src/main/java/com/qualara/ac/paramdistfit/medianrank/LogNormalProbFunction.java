package com.qualara.ac.paramdistfit.medianrank;

import com.qualara.math.statistics.DistributionFunctions;

/**
 * The lognormal distribution whose log is normal with mean mu and deviation sigma.
 */
public class LogNormalProbFunction extends ProbFunction {

    @Override
    protected double cumProb(double t) {
        return DistributionFunctions.cdfStdNorm((Math.log(t) - params[0]) / params[1]);
    }

    @Override
    protected double density(double t) {
        double z = (Math.log(t) - params[0]) / params[1];
        return Math.exp(-0.5 * z * z) / (Math.sqrt(2 * Math.PI) * params[1] * t);
    }
}
