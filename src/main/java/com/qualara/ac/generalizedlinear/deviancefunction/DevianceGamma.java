package com.qualara.ac.generalizedlinear.deviancefunction;

import com.qualara.ac.acbase.FromCppClass;
import com.qualara.math.MissingValue;

/**
 * Deviance function for Gamma distribution.
 *
 */
@FromCppClass("GZLM_NAMESPACE::GZLDevianceGamma")
public class DevianceGamma extends DevianceFunc {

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
		// A non-positive mu or y makes the log undefined, so the row adds nothing. Example with
		// f=omega=1, y=2, mu=1: 2*(2-ln2-1)=0.614.
		if (mu>0.0 && y>0.0) {
			double tmp = y / mu;
			devianceValue += 2.0 * f * omega * (tmp - Math.log(tmp) - 1);
			result = devianceValue;
		}
		return result;
	}
}
