/*
 * Accumulates binomial deviance, one observation per compute call, into the running total held by
 * the base class; callers reset it with initialize() and read it with getValue().
 */
package com.qualara.ac.generalizedlinear.deviancefunction;

import com.qualara.ac.acbase.FromCppClass;
import com.qualara.math.MissingValue;

/**
 * Deviance function for Binomial distribution.
 *
 */
@FromCppClass("GZLM_NAMESPACE::GZLDevianceBinomial")
public class DevianceBinomial extends DevianceFunc {

	/**
	 * Add Copyright for the code.
	 * @return The String including Copyright information.
	 */
	public String copyright() {
		return "Copyright Northwind Analytics 2011";
	}	

	@Override
	public double compute(double mu, double y, double f, double omega, double trials) {
		// Stays missing, with the total unchanged, when trials is missing, mu or y lies outside
		// [0, 1], or y and mu sit at opposite ends.
		double result = MissingValue.getMissing();
		if (!MissingValue.isMissing(trials) && 
				(mu>=0.0) && 
				(mu<=1.0) && 
				(y>=0.0) && 
				(y<=1.0)) {
			double tmp = 2.0 * f * omega * trials;
			if (y!=0.0 && y!=1.0 && mu!=0.0 && mu!=1.0) {
				devianceValue += tmp * (y * Math.log(y / mu) + (1.0 - y) * Math.log((1.0 - y) / (1.0 - mu)));
				result = devianceValue;
			}
			else if (y==0.0 && mu!=1.0) {
				// Example: y 0, mu 0.5, f = omega = trials = 1 gives tmp 2 and adds -2 ln 0.5,
				// about 1.386.
				devianceValue -= tmp * Math.log(1.0 - mu);
				result = devianceValue;
			}
			else if (y==1.0 && mu!=0.0) {
				devianceValue -= tmp * Math.log(mu);
				result = devianceValue;
			}
		}
		return result;
	}

}
