package com.qualara.ac.acregres.linkfunctions;

import com.qualara.ac.acbase.annotation.FromCppClass;
import com.qualara.math.MissingValue;
import com.qualara.math.statistics.Power;

/**
 * Implements a link function of power type.
 */
@FromCppClass("MCMATH_NAMESPACE::MCPower")
public class LinkPower implements LinkFunction {
	
	double alpha;
	
	/**
	 * Create a link function of power type.
	 * @param alpha
	 */
	public LinkPower(double alpha) {
		this.alpha = alpha;
	}
	
	/* Link interface implementation */ 
	
	/**
	 * Computes the link function value from the mean parameter.
	 * @param mu
	 * @return
	 */
	@Override
	public double compute(double mu) {
		double result = MissingValue.getMissing();
		// Alpha 0 is the log link, and mu <= 0 or NaN gives missing.
		if (this.alpha == 0) {
			if (mu > 0)
				result = Math.log(mu);
		} else {
			// Math.pow of a negative mu with a non-integer alpha gives NaN, which isValid turns
			// into missing.
			result = Math.pow(mu, this.alpha);
			if (!this.isValid(result))
				result = MissingValue.getMissing();
		}
		return result;
	}

	/**
	 * Computes the inverse link function value from the link parameter.
	 * @param eta
	 * @return
	 */
	@Override
	public double getInverseValue(double eta) {
		double result = MissingValue.getMissing();
		if (this.alpha == 0) {
			result = Math.exp(eta);
		} else {
			// A negative eta with an odd integer alpha is rooted through its absolute value and then
			// negated. For alpha 3 and eta -8 this gives -2.
			if (com.qualara.math.statistics.Power.isOddInteger(this.alpha) 
				&& eta < 0) {
				result = com.qualara.math.statistics.Power.pow(Math.abs(eta),
					1 / this.alpha);
				if (!MissingValue.isMissing(result))
					result = -result;
			} else {
				result = com.qualara.math.statistics.Power.pow(eta, 1
					/ this.alpha);
			}
		}
		// This also catches an overflowing exp for large eta when alpha is 0.
		if (!this.isValid(result))
			result = MissingValue.getMissing();
		return result;
	}
	
	/**
	 * Computes the first derivative from the mean parameter.
	 * @param mu
	 * @return
	 */
	@Override
	public double get1stDerivativeValue(double mu) {
		double result = MissingValue.getMissing();
		if (this.alpha == 0) {
			if (mu != 0)
				result = 1d / mu;
		} else {
			result = com.qualara.math.statistics.Power.pow(mu, this.alpha - 1);
			if (this.isValid(result))
				result *= this.alpha;
			else
				result = MissingValue.getMissing();
		}
		return result;
	}

	/**
	 * Computes the second derivative from the mean parameter.
	 * @param mu
	 * @return
	 */
	@Override
	public double get2ndDerivativeValue(double mu) {
		double result = MissingValue.getMissing();
		if (this.alpha == 0) {
			if (mu != 0) {
				double powMinus2 = com.qualara.math.statistics.Power.pow(mu, -2);
				if (!MissingValue.isMissing(powMinus2))
					result = -powMinus2;
			}
		} else if (this.alpha == 1) {
			if (mu != 0)
				result = 0;
		} else {
			// For alpha 2 and mu 3, pow(3, 0) = 1, so the result is 1 * 2 * 1 = 2.
			result = com.qualara.math.statistics.Power.pow(mu, this.alpha - 2);
			if (this.isValid(result))
				result = result * this.alpha * (this.alpha - 1);
			else
				result = MissingValue.getMissing();
		}
		return result;
	}
	
	/**
	 * Checks whether a value is a valid number.
	 * @param x
	 * @return
	 */
	private boolean isValid(double x) {
		if (x < Double.MAX_VALUE && x > -Double.MAX_VALUE)
			return true;
		else
			return false;
	}

}
