/*
 * Accumulates ordinal deviance per category into the base-class running total, using the same
 * per-category term as the nominal function and skipping categories whose xb or prob is not
 * positive.
 */
package com.qualara.ac.generalizedlinear.deviancefunction;

import com.qualara.ac.acbase.FromCppClass;
import com.qualara.math.MissingValue;

/**
 * Deviance function for Ordinal(Multinomial) distribution.
 *
 */
@FromCppClass("GZLM_NAMESPACE::GZLDevianceOrdinal")
public class DevianceOrdinal extends DevianceFunc {

	/**
	 * Add Copyright for the code.
	 * @return The String including Copyright information.
	 */
	public String copyright() {
		return "Copyright Northwind Analytics 2011";
	}

	@Override
	public double computeForOrdinal(double[] xb, double[] prob, double prodOfWgts) {
		double result = MissingValue.getMissing();
		if (xb.length == prob.length) {
			int size = prob.length;
			double resid = 0.0;
			double trialsProb = 0.0;	
			for (int i = 0; i < size; i++) {
				if ((xb[i] > 0.0) && (prodOfWgts > 0.0) && (prob[i] > 0.0)) {
					trialsProb = prodOfWgts*prob[i];
					resid = xb[i]/trialsProb;
					// Example: xb 1, prob 0.25, prodOfWgts 2 gives resid 2 and adds 2 ln 2, about
					// 1.386; the total after the last contributing category is returned.
					devianceValue += 2.0*xb[i]*Math.log(resid);
					result = devianceValue;
				}
			}
		}
		return result;
	}
}
