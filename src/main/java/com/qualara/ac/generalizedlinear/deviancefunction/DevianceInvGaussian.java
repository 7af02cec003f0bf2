package com.qualara.ac.generalizedlinear.deviancefunction;

import com.qualara.ac.acbase.FromCppClass;
import com.qualara.math.MissingValue;

/**
 * Deviance function for Inverse Gaussian distribution.
 *
 */
@FromCppClass("GZLM_NAMESPACE::GZLDevianceInvGaussian")
public class DevianceInvGaussian extends DevianceFunc {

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
		if (mu>0.0 && y>0.0) {
			double tmp = y / mu - 1.0;
			// tmp*tmp/y equals (y-mu)^2/(mu^2*y). Example with f=omega=1, y=2, mu=1: 1*1/2=0.5.
			devianceValue += f*omega*tmp*tmp/y;
			result = devianceValue;
		}
		return result;
	}
}
