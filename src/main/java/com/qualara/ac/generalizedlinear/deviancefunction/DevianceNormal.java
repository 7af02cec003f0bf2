package com.qualara.ac.generalizedlinear.deviancefunction;

import com.qualara.ac.acbase.FromCppClass;

/**
 * Deviance function for Normal distribution.
 *
 */
@FromCppClass("GZLM_NAMESPACE::GZLDevianceNormal")
public class DevianceNormal extends DevianceFunc {

	/**
	 * Add Copyright for the code.
	 * @return The String including Copyright information.
	 */
	public String copyright() {
		return "Copyright Northwind Analytics 2011";
	}	

	@Override
	public double compute(double mu, double y, double f, double omega, double trials) {
		// There is no range check, so every row adds f*omega*(y-mu)^2 and the total is always
		// returned. Example: y=3, mu=1, f=omega=1 adds 4.
		devianceValue += f*omega*(y-mu)*(y-mu);
		return devianceValue;
	}

}
