/*
 * Accumulates Poisson deviance into the base-class running total, returning missing and adding
 * nothing for negative y or mu, zero omega, or positive y with zero mu.
 */
package com.qualara.ac.generalizedlinear.deviancefunction;

import com.qualara.ac.acbase.FromCppClass;
import com.qualara.math.MissingValue;

/**
 * Deviance function for Poisson distribution.
 *
 */
@FromCppClass("GZLM_NAMESPACE::GZLDeviancePoisson")
public class DeviancePoisson extends DevianceFunc {

	/**
	 * Add Copyright for the code.
	 * @return The String including Copyright information.
	 */
	public String copyright() {
		return "Copyright Northwind Analytics 2011";
	}	

	@Override
	public double compute(double mu, double y, double f, double omega, double trials) {
		double result = MissingValue.getMissing();
		if (y>=0.0 && mu>=0.0 && omega!=0.0) {
			double tmp=2.0*f*omega;
			if (y==0.0) {
				devianceValue += tmp*mu;
				result = devianceValue;
			} else if (mu>0.0) {
				// Example: y 2, mu 1, f = omega = 1 adds 2(2 ln 2 - 1), about 0.773.
				devianceValue += tmp*(y*Math.log(y/mu)-(y-mu));
				result = devianceValue;
			}
		}
		return result;
	}
}
