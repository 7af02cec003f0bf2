/*
 * Sums multinomial deviance over categories, adding 2·xb·ln(xb/(prodOfWgts·prob)) for each
 * category into the base-class running total.
 */
package com.qualara.ac.generalizedlinear.deviancefunction;

import com.qualara.ac.acbase.FromCppClass;
import com.qualara.math.MissingValue;

/**
 * Deviance function for Nominal(Multinomial) distribution.
 *
 */
@FromCppClass("GZLM_NAMESPACE::GZLDevianceNominal")
public class DevianceNominal extends DevianceFunc {

	/**
	 * Add Copyright for the code.
	 * @return The String including Copyright information.
	 */
	public String copyright() {
		return "Copyright Northwind Analytics 2011";
	}

	@Override
	public double computeForNominal(double[] xb, double[] prob, double prodOfWgts) {
		double result = MissingValue.getMissing();
		// Arrays of different length, or no category with positive xb, prob and prodOfWgts, leave
		// the total unchanged and return missing.
		if (xb.length == prob.length) {
			int size = prob.length;
			double resid = 0.0;
			double trialsProb = 0.0;	
			for (int i = 0; i < size; i++) {
				if ((xb[i] > 0.0) && (prodOfWgts > 0.0) && (prob[i] > 0.0)) {
					trialsProb = prodOfWgts*prob[i];
					resid = xb[i]/trialsProb;
					// Example: xb 2, prob 0.5, prodOfWgts 2 gives resid 2 and adds 4 ln 2, about
					// 2.773.
					devianceValue += 2.0*xb[i]*Math.log(resid);
					result = devianceValue;
				}
			}
		}
		return result;
	}
}
