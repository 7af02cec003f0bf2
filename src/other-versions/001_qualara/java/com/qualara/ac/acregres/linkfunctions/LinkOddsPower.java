package com.qualara.ac.acregres.linkfunctions;

import com.qualara.ac.acbase.annotation.FromCppClass;
import com.qualara.math.MissingValue;
import com.qualara.math.statistics.Power;

/**
 * Implements a link function of odds power type.
 */
@FromCppClass("MCMATH_NAMESPACE::MCLinkOddsPower")
public class LinkOddsPower implements LinkFunction {
	
	private double alpha;
	
	/**
	 * Creates a link function of odds power type.
	 * @param alpha
	 */
	public LinkOddsPower(double alpha) {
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
		// Values outside the open interval (0, 1), and NaN, return missing because the odds would
		// be zero, negative or infinite.
		double result = MissingValue.getMissing();
		if (!(mu > 0 && mu < 1))
			return result;
		double ratio = mu / (1 - mu);
		// Alpha 0 is the limit of (ratio^alpha - 1) / alpha, which is log(ratio). For mu = 0.75
		// the ratio is 3: alpha 1 gives 2, and alpha 0 gives about 1.0986.
		if (this.alpha == 0) {
			result = Math.log(ratio);
		} else {
			result = com.qualara.math.statistics.Power.pow(ratio, this.alpha);
			// isValid rejects NaN, both infinities and exactly +-Double.MAX_VALUE, since its
			// comparisons are strict.
			if (this.isValid(result))
				result = (result - 1) / this.alpha;
			else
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
		// Alpha 0 inverts the log-odds with the logistic function. An overflowing exp returns
		// missing.
		if (this.alpha == 0) {
			double expon = Math.exp(eta);
			if (this.isValid(expon))
				result = expon / (1 + expon);
		} else {
			double powArg = 1 + this.alpha * eta;
			result = com.qualara.math.statistics.Power.pow(powArg, 1 / this.alpha);
			if (this.isValid(result))
				result = result / (1 + result);
			else
				result = MissingValue.getMissing();
		}
		// A result outside [0, 1] is not a valid mean and is reported missing. For alpha 1 and eta
		// 2, powArg is 3 and the result is 3 / 4 = 0.75.
		if (!MissingValue.isMissing(result) 
			&& (result < 0 || result > 1))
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
		if (!(mu > 0 && mu < 1))
			return result;
		double ratio = mu / (1 - mu);
		double product = mu*(1 - mu);
		// With alpha 0, ratio^0 is 1, so the derivative reduces to 1 / (mu(1 - mu)). For mu 0.75
		// that is 1 / 0.1875, about 5.333.
		if (this.alpha == 0) {
			result = 1d / product;
		}else {
			result = com.qualara.math.statistics.Power.pow(ratio, this.alpha);
			if (this.isValid(result))
				result = result / product;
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
		if (!(mu > 0 && mu < 1))
			return result;
		double ratio = mu / (1 - mu);
		double product = mu*(1 - mu);
		if (this.alpha == 0) {
			// (2mu - 1) / (mu(1 - mu))^2 is the derivative of 1 / (mu(1 - mu)).
			double powMinus2 = com.qualara.math.statistics.Power.pow(product, -2);
			if (this.isValid(powMinus2))
				result = (2 * mu - 1) * powMinus2;
		} else {
			result = com.qualara.math.statistics.Power.pow(ratio, this.alpha);
			if (this.isValid(result))
				result = result / product * ((this.alpha - 1) / mu
					+ (this.alpha + 1) / (1 - mu));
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
