/*
 * Accumulates negative binomial deviance into the base-class running total, using the dispersion
 * value given to the constructor as parameter.
 */
package com.qualara.ac.generalizedlinear.deviancefunction;

import com.qualara.ac.acbase.FromCppClass;
import com.qualara.math.MissingValue;

/**
 * Deviance function for Negative Binomial distribution.
 *
 */
@FromCppClass("GZLM_NAMESPACE::GZLDevianceNegBinomial")
public class DevianceNegBinomial extends DevianceFunc {

	/**
	 * Add Copyright for the code.
	 * @return The String including Copyright information.
	 */
	public String copyright() {
		return "Copyright Northwind Analytics 2011";
	}	

	DevianceNegBinomial(double param) {
		parameter = param;
	}

	@Override
	public double compute(double mu, double y, double f, double omega, double trials) {
		double result = MissingValue.getMissing();
		double t = 2.0*f*omega;
		if (y>0.0 && mu>0.0) {
			double t1 = 1.0/parameter;
			double t2 = y + t1;
			double tmp1 = y*Math.log(y/mu);
			double tmp2 = t2*Math.log(t2/(mu+t1));
			// When the two log terms are equal, nothing is added and missing is returned.
			if (tmp1 != tmp2) {
				devianceValue += t*(tmp1-tmp2);
				result = devianceValue;
			}
		} else if (y==0.0 && mu>=0.0) {
			// Zero response: with parameter 1, mu 1 and f = omega = 1, this adds 2 ln 2, about
			// 1.386.
			devianceValue += t*Math.log(1.0+parameter*mu)/parameter;
			result = devianceValue;
		}
		return result;
	}
}
