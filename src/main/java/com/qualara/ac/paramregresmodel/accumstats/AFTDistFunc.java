package com.qualara.ac.paramregresmodel.accumstats;

import com.qualara.ac.aclifetime.dp.enums.StatusType;
import com.qualara.math.MissingValue;
import com.qualara.math.matrix.DenseSymMatrix;
import com.qualara.math.statistics.CCBitSet;

/**
 * Abstract class for maximum likelihood function value, 1st derivative and 2nd derivative matrix 
 */
public abstract class AFTDistFunc {
	/*
	 * number of strata
	 */
	protected int strataOffset = 1;
	
	// Constructor of AFTDistFunc
	public AFTDistFunc(int strataOffset) {
		// Number of strata, 1 when there are none.
		this.strataOffset = strataOffset;
	}
	
	/**
	 * Returns freq * log of the record's likelihood. Failure uses the density at the begin time,
	 * right censoring uses S(begin), left censoring 1 - S(end), and interval censoring S(begin) -
	 * S(end). Any other status leaves tmp at 0.
	 */
	public double getLL(StatusType status, double epsilon, double eta, double tau, double freq, double taui, double expEpsilon, double expEta, double expTaui, double tolerance)
	{
		double ret = Double.NaN;
		
		double tmp = 0;
		if (status == StatusType.Failure)
		{
			tmp = this.getDensityFunction(epsilon, expEpsilon, tau);
		} 
		else if (status == StatusType.RightCensored)
		{
			tmp = this.getSurvivorFunction(expEpsilon);
		}
		else if (status == StatusType.LeftCensored)
		{
			tmp = 1 - this.getSurvivorFunction(expEta);
		}
		else if (status == StatusType.IntervalCensored)
		{
			tmp = this.getSurvivorFunction(expEpsilon) - this.getSurvivorFunction(expEta);
		}

		// A zero likelihood is replaced by the tolerance so the log stays finite.
		ret = Math.log(tmp == 0 ? tolerance : tmp) * freq;
		
		// minus the contribution of left-truncation only when taui exists.
		if (!MissingValue.isMissing(taui))
		{
			// Left truncation conditions on surviving to the truncation time, so its log survivor
			// value is subtracted.
			ret -= Math.log(this.getSurvivorFunction(expTaui)) * freq;
		}

		return ret;
	}
	
	// Calculate the 1st derivative for a given frequency record
	public abstract void update1stDeriv(StatusType status, CCBitSet redun, int[] nonZeroInds, double[] nonZeroVals, double epsilon, double eta, double tau, double[] gradient, int strataIndex, double freq, double taui, double expEpsilon, double expEta, double expTaui);
	
	// Calculate the 2nd derivative for a given frequency record
	public abstract void update2ndDeriv(StatusType status, CCBitSet redun, int[] nonZeroInds, double[] nonZeroVals, double epsilon, double eta, double tau, DenseSymMatrix hessian, int strataIndex, double freq, double taui, double expEpsilon, double expEta, double expTaui);
	
	// density function
	public abstract double getDensityFunction(double epsilon, double expEpsilon, double tau);
	
	// survivor function
	public abstract double getSurvivorFunction(double expT);
}
