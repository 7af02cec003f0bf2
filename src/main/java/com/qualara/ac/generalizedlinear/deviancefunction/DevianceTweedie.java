package com.qualara.ac.generalizedlinear.deviancefunction;

import com.qualara.ac.acbase.FromCppClass;
import com.qualara.math.MissingValue;
import com.qualara.math.statistics.Power;

/**
 * Deviance function for Tweedie distribution.
 *
 */
@FromCppClass("GZLM_NAMESPACE::GZLDevianceTweedie")
public class DevianceTweedie extends DevianceFunc {

	/**
	 * Add Copyright for the code.
	 * @return The String including Copyright information.
	 */
	public String copyright() {
		return "Copyright Northwind Analytics 2011";
	}	

	/**
	 * Construction.
	 * @param param the power parameter: p
	 */
	public DevianceTweedie (double param) {
		parameter = param;
	}
	
	@Override
	public double compute(double mu, double y, double f, double omega, double trials) {
		double result = MissingValue.getMissing();
		if (y >= 0.0 && mu >= 0.0) {
			// If any power comes back missing, the row is skipped and missing is returned.
			double tmp1 = Power.pow(y, 2.0-parameter);
			double tmp2 = Power.pow(mu, 1.0-parameter);
			double tmp3 = Power.pow(mu, 2.0-parameter);
			if (!MissingValue.isMissing(tmp1) && !MissingValue.isMissing(tmp2) && !MissingValue.isMissing(tmp3)) {
				// The divisor (1-p)(2-p) is zero when p is 1 or 2. Example with p=1.5, y=mu=1:
				// 1-0.5*1*1+(-0.5)*1=0, so a perfect fit adds nothing.
				devianceValue += 2.0*f*omega*(tmp1-(2.0-parameter)*y*tmp2+(1.0-parameter)*tmp3) / ((1.0-parameter)*(2.0-parameter));
				result = devianceValue;
			}
		}
		return result;
	}
}
