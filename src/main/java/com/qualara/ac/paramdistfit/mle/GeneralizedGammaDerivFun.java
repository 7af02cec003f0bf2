package com.qualara.ac.paramdistfit.mle;

import com.qualara.ac.accode.ACException;
import com.qualara.ac.accode.i18n.ACMessages;
import com.qualara.ac.acmath.util.ContFunction;
import com.qualara.math.MissingValue;

/**
 * Defines the deriv functions used in MLE for the generalized gamma distribution.
 */
public class GeneralizedGammaDerivFun implements ContFunction {

	/** Function types. */
	public enum GeneralizedGammaFunType {
		/** $ s^{1/\lambda^2-1} \exp(-s) * \ln s $ */
		Integrand1,
		Integrand2,
		Integrand3
	}
	
	public enum GzGammaFunType {
		Integrand1,
		Integrand2,
		Integrand3
	}
	
	/** Function type specified when the object is created. */
	private GzGammaFunType fun = GzGammaFunType.Integrand1;
	// parameters for the estimation
	private double paramMu = Double.NaN; private double paramLambda = Double.NaN; private double paramSigma = Double.NaN; private double paramT = Double.NaN;
	// some convinience cache variables
	/** 1 / \lambda^2 - 1. */
	private double invL2m1 = Double.NaN;

	// ========== Constructor ====================
	public GeneralizedGammaDerivFun() { }

	/**
	 * Lambda and sigma must be positive; mu and t are not checked. The no-argument constructor
	 * leaves every parameter NaN, so setParams must run before eval.
	 */
	public GeneralizedGammaDerivFun(GzGammaFunType fun,
			double paramMu, double paramLambda, double paramSigma, double paramT) {
		if (paramLambda <= 0 || paramSigma <= 0) throw new ACException(ACMessages.REGR_INTERNAL_ERROR);
		this.fun = fun;
		this.paramMu = paramMu; this.paramLambda = paramLambda; this.paramSigma = paramSigma; this.paramT = paramT;
		// Cached exponent 1/lambda^2 - 1, for example lambda = 0.5 gives 1/0.25 - 1 = 3.
		this.invL2m1 = 1.0 / this.paramLambda / this.paramLambda - 1.0; 
	}
	
	public void setFunType(GzGammaFunType fun) { this.fun = fun; }
	/** Used to set the model params in this fun object. */
	public void setParams(double paramMu, double paramLambda, double paramSigma, double paramT) {
		if (paramLambda <= 0 || paramSigma <= 0) throw new ACException(ACMessages.REGR_INTERNAL_ERROR);
		this.paramMu = paramMu; this.paramLambda = paramLambda; this.paramSigma = paramSigma; this.paramT = paramT;
		this.invL2m1 = 1.0 / this.paramLambda / this.paramLambda - 1.0; 
	}

	@Override
	public double eval(double funArg) {
		// An unmatched or null function type yields NaN.
		double result = Double.NaN;
		if (fun == GzGammaFunType.Integrand1)
			result = computeIntegrand1(funArg);
		else if (fun == GzGammaFunType.Integrand2)
			result = computeIntegrand2(funArg);
		else if (fun == GzGammaFunType.Integrand3)
			result = computeIntegrand3(funArg);

		return result;
	}
	
	/** $ s^{1/\lambda^2-1} \exp(-s) * \ln s $ */
	public double computeIntegrand1(double s) {
		if (s < 0) throw new ACException(ACMessages.REGR_INTERNAL_ERROR);
		// Returning 0 at s = 0 avoids log(0) = -infinity, which would make the product NaN.
		if (paramT <= 0 || s == 0) return 0.0;
		double logS = Math.log(s);
		/// NOTE: s^(1/\lambda^2-1) = \exp((1/\lambda^2-1)\ln s)
		double expArg = logS*invL2m1 - s;
		double expFun = Math.exp(expArg);
		return expFun * logS;
	}
	
	/** Always returns the missing value. */
	public double computeIntegrand2(double s) {
		return MissingValue.getMissing();
	}
	
	/** Always returns the missing value. */
	public double computeIntegrand3(double s) {
		return MissingValue.getMissing();
	}
}
