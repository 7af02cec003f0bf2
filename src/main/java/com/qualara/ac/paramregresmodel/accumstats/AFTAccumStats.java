/*
 * Accumulates the accelerated failure-time objective over data records and, when asked, its
 * gradient and Hessian, all into state inherited from BaseAccumStats. The constructor fixes the
 * parameter layout: per-stratum intercepts first, then effect coefficients, and for
 * non-exponential fits one scale per stratum at the end. It also picks the distribution object
 * that evaluates each record. updateForIterator feeds every record through updateForRecord, then
 * flips the sign of the totals once. Each record is expanded into a sparse design row and turned
 * into standardized log times for its stratum, which are handed to the distribution object.
 */
package com.qualara.ac.paramregresmodel.accumstats;

import com.qualara.ac.acbase.collections.ACUtils;
import com.qualara.ac.acbase.collections.ArrayUtils;
import com.qualara.ac.accode.ACException;
import com.qualara.ac.accode.i18n.ACMessages;
import com.qualara.ac.aclifetime.dp.enums.StatusType;
import com.qualara.ac.acmapreduce.IteratorUpdatable;
import com.qualara.ac.acmetadata.VarList;
import com.qualara.ac.acregres.LiteDesignMatrix;
import com.qualara.ac.paramregresmodel.accumstats.aftmodel.AFTExponential;
import com.qualara.ac.paramregresmodel.accumstats.aftmodel.AFTLogLogistic;
import com.qualara.ac.paramregresmodel.accumstats.aftmodel.AFTLognormal;
import com.qualara.ac.paramregresmodel.accumstats.aftmodel.AFTWeibull;
import com.qualara.ac.paramregresmodel.base.BaseAccumStats;
import com.qualara.ac.paramregresmodel.base.PRMUtility;
import com.qualara.ac.paramregresmodel.base.enums.DistributionType;
import com.qualara.ac.paramregresmodel.settings.PRMSettings;
import com.qualara.analyticframework.api.Traversable;
import com.qualara.datarecord.DataVal;
import com.qualara.datarecord.RealVal;
import com.qualara.math.MissingValue;
import com.qualara.math.statistics.CCBitSet;
import com.qualara.math.statistics.MathFun;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/**
 * Accelerated failure-time model's loglikelihood functions, 1st derivative and 2nd derivative. 
 */
public class AFTAccumStats extends BaseAccumStats implements IteratorUpdatable {
	
	private static final long serialVersionUID = 8349577145595313065L;
	
	/*
	 * estimation parameters, include "θ, σ, v"
	 */
	protected double[] estParams = null;
	
	/*
	 * model information
	 */
	protected CCBitSet redun = null;
	/**
	 * Built from the variable list and settings; a null result makes the constructor throw, so
	 * every other method may assume it exists.
	 */
	protected LiteDesignMatrix designMatrix = null;
	
	/*
	 * field indexes of data
	 */
	protected int beginIdx = -1;
	protected int endIdx = -1;
	protected int statusIdx = -1;
	protected int freqIdx = -1;
	protected int truncIdx = -1;
	/**
	 * Record positions whose values form the stratum key; null or empty means every record falls
	 * in stratum 0.
	 */
	protected int[] stratumFieldIndexes = null;
	
	/*
	 * class for maximum likelihood function value, deviation and hessian matrix of the chosen distribution
	 */
	protected AFTDistFunc distributionFunc = null;
	
	/*
	 * user defined parameter of tolerance
	 */
	protected double tolerance = 0.0;
	
	/**
	 * Scale per stratum, taken from the trailing parameters; fixed at 1 for the exponential case.
	 */
	private double[] deltas = null;
	/**
	 * Square root of the matching scale in deltas, passed to the distribution functions as tau.
	 */
	private double[] taus = null;
	
	/**
	 * Maps a stratum key of RealVal values to its index; its size sets how many intercepts and
	 * scales the parameter vector holds.
	 */
	private Map<ArrayList<DataVal>, Integer> stratumMap = null;
	
	/** 
	 * Defaut constructor
	 */
	public AFTAccumStats() {
		super();
	}
	
	/** 
	 * Constructs an maximum likelihood function value, 1st derivative and 2nd derivative object.
	 * @param settings the PRM setings;
	 * @param varList the variable list;
	 * @param estimationParams the values of estimation parameters;
	 * @param compIndicator the indicator that indicates which statistics will be computed;
	 * @param redun the redundance indicator;
	 * @param stratumMap the map from stratum key to stratum index, or null if there are no strata;
	 */
	public AFTAccumStats(PRMSettings settings, VarList varList, double[] estimationParams, int compIndicator, CCBitSet redun, Map<ArrayList<DataVal>, Integer> stratumMap) {
		super(estimationParams.length, compIndicator);
		
		this.redun = redun;
		this.stratumMap = stratumMap;
		
		// get the distribution type
		DistributionType distributionType = settings.getDistType();
		
		// create the design matrix
		this.designMatrix = PRMUtility.createDesignMatrix(varList, settings);
		if (null != this.designMatrix) {
			this.estParams = new double[this.nEstParams];
			MathFun.dCopy(estimationParams, this.estParams);

			// initialize the field indexes
			this.beginIdx = settings.getBeginFieldIndex();
			this.endIdx = settings.getEndFieldIndex();
			this.statusIdx = settings.getStatusFieldIndex();
			this.freqIdx = settings.getFrequencyFieldIndex();
			this.truncIdx = settings.getTruncationFieldIndex();
			this.tolerance = settings.getTolerance();
			this.stratumFieldIndexes = settings.getStrataFieldIndexes();
			
			// Without strata there is a single scale, held in the last parameter.
			if (this.stratumMap == null)
			{
				this.deltas = new double[1];
				this.taus = new double[1];
				if (distributionType != DistributionType.EXPONENTIAL) {
					this.deltas[0] = this.estParams[this.estParams.length - 1];
					this.taus[0] =  Math.sqrt(this.deltas[0]);
				}
				else {
					this.deltas[0] = 1;
					this.taus[0] = 1;
				}
			}
			else 
			{
				if (distributionType != DistributionType.EXPONENTIAL) {
					this.deltas = new double[this.stratumMap.size()];
					this.taus = new double[this.stratumMap.size()];
	
					for (int i = 0; i < this.stratumMap.size(); i++) {
						// Scales fill the last stratumMap.size() slots in stratum order; with 3
						// strata and 10 parameters, deltas[0..2] come from estParams[7], [8] and
						// [9].
						this.deltas[i] = this.estParams[this.estParams.length - (this.stratumMap.size() - i)];
						this.taus[i] =  Math.sqrt(this.deltas[i]);
					}
				}
				else {
					// The exponential model has no scale parameter, so each stratum uses delta =
					// tau = 1 and the standardized times reduce to plain log residuals.
					this.deltas = ArrayUtils.newArray(this.stratumMap.size(), 1.0);
					this.taus = ArrayUtils.newArray(this.stratumMap.size(), 1.0);
				}
			}
			
			// Number of strata, which is also the number of leading intercept parameters the
			// distribution object must skip when indexing the gradient.
			int strataOffset = this.stratumMap == null ? 1 : this.stratumMap.size();
			// class for maximum likelihood function value, deviation and hessian matrix
			// create the class matching the distribution type
			// WEIBULL
			if (DistributionType.WEIBULL == distributionType) {
				this.distributionFunc = new AFTWeibull(this.tolerance, strataOffset);
			}
			// EXPONENTIAL
			else if (DistributionType.EXPONENTIAL == distributionType) {
				this.distributionFunc = new AFTExponential(this.tolerance, strataOffset);
			}
			// LOGLOGISTIC
			else if (DistributionType.LOGLOGISTIC == distributionType) {
				this.distributionFunc = new AFTLogLogistic(this.tolerance, strataOffset);
			}
			//LOGNORMAL
			else if (DistributionType.LOGNORMAL == distributionType) {
				this.distributionFunc = new AFTLognormal(this.tolerance, strataOffset);
			}
		} else {
			throw new ACException(ACMessages.INTERNAL_ERROR);
		}
	}
	
	@Override
	public void updateForIterator(Traversable<double[]> iter) {
		while (iter.hasNext()) {
			double[] record = iter.next();
			this.updateForRecord(record);
		}
		
		// change sign to max objective function value
		this.changeSign();
	}
	
	private void updateForRecord(double[] record) {
		// Scratch arrays sized to the number of model effects, which expandRowX fills with the
		// row's column indexes and values.
		int[] nonZeroIndsTemp = ArrayUtils.newArray(-1, this.designMatrix.getModelEffects().size());
		double[] nonZeroValsTemp = ArrayUtils.newArray(Double.NaN, this.designMatrix.getModelEffects().size());
		
		// convert the design matrix to the row x
		boolean result = this.designMatrix.expandRowX(record, nonZeroIndsTemp, nonZeroValsTemp);
		
		int[] nonZeroInds = null;
		double[] nonZeroVals = null;
		
		// if there is redundancy
		if (null != this.redun) {
			List<Integer> tempInds = new ArrayList<Integer>(nonZeroIndsTemp.length);
			List<Double> tempVals = new ArrayList<Double>(nonZeroValsTemp.length);
			
			// Entry 0 of the expanded row is always kept; later entries survive only when their
			// column is in the redun set.
			tempInds.add(nonZeroIndsTemp[0]);
			tempVals.add(nonZeroValsTemp[0]);
			
			for (int i = 1; i < nonZeroIndsTemp.length; i++) {
				if (this.redun.isIn(nonZeroIndsTemp[i])) {
					tempInds.add(nonZeroIndsTemp[i]);
					tempVals.add(nonZeroValsTemp[i]);
				}
			}
			
			nonZeroInds = ACUtils.toArray(tempInds);
			nonZeroVals = ACUtils.toDArray(tempVals);
		} else {
			nonZeroInds = nonZeroIndsTemp;
			nonZeroVals = nonZeroValsTemp;
		}
		
		// do not consider the invalid design matrix
		if (result) {
			// A time field that is unset (-1) or beyond the record's end yields NaN, which the
			// compute helpers below treat as missing.
			double beginTime = (-1 != this.beginIdx) && (this.beginIdx < record.length) ? record[this.beginIdx] : Double.NaN;
			double endTime = (-1 != this.endIdx) && (this.endIdx < record.length) ? record[this.endIdx] : Double.NaN;
			// Without a status field, the record's last value is read as the status code.
			StatusType status = StatusType.fromInt((int)((-1 != this.statusIdx) && (this.statusIdx < record.length) ? record[this.statusIdx] : record[record.length - 1]));
			if ((this.endIdx == -1) & (status == StatusType.LeftCensored)) {
				// A left-censored record with no end field takes its single time from the begin
				// field, since eta is built from endTime.
				endTime = beginTime;
			}
			if ((beginTime == 0) && (status.equals(StatusType.IntervalCensored) || status.equals(StatusType.Failure))) {
				// A zero time would give log(0); the tolerance moves it just above zero for
				// failure and interval-censored records.
				beginTime += this.tolerance;
			}
			// Records without a frequency field count once.
			double freq = (-1 != this.freqIdx) && (this.freqIdx < record.length) ? record[this.freqIdx] : 1;
			double truncTime = (-1 != this.truncIdx) && (this.truncIdx < record.length) ? record[this.truncIdx] : Double.NaN;
			if (truncTime == 0) {
				truncTime += this.tolerance;
			}
			
			// Stratum 0 is used when no stratum fields are configured; otherwise the key must be
			// in stratumMap or the record is rejected with an exception.
			int strataIndex = 0;
			if(this.stratumFieldIndexes != null && this.stratumFieldIndexes.length > 0) {
				ArrayList<DataVal> key = new ArrayList<DataVal>(this.stratumFieldIndexes.length);
				
				for(int idx : this.stratumFieldIndexes) {
					key.add(new RealVal(record[idx]));
				}
				
				if (!this.stratumMap.containsKey(key)) {
					throw new ACException(ACMessages.INTERNAL_ERROR);
				}
				
				strataIndex = this.stratumMap.get(key);
			}

			double epsilon = Double.NaN;
			double eta = Double.NaN;
			double taui = Double.NaN;
			double expEpsilon = Double.NaN;
			double expEta = Double.NaN;
			double expTaui = Double.NaN;
			
			// αi = ρ0 + Xi*ρx + Zi*ρz
			double sum = this.computeAlpha(this.stratumMap == null ? 1 : this.stratumMap.size(), nonZeroInds, nonZeroVals);
			// Each standardized value is (log t - intercept - sum) / delta and stays NaN when its
			// time is missing, so the distribution object sees which of begin, end and truncation
			// times apply.
			epsilon = this.computeEpsilon(beginTime, sum, this.deltas[strataIndex], status, strataIndex);
			eta = this.computeEta(endTime, sum, this.deltas[strataIndex], strataIndex);
			taui = this.computeTaui4LeftTruncation(truncTime, sum, this.deltas[strataIndex], strataIndex);
			expEpsilon = this.computeExpOfParameters(beginTime, sum, this.deltas[strataIndex], strataIndex);
			expEta = this.computeExpOfParameters(endTime, sum, this.deltas[strataIndex], strataIndex);
			expTaui = this.computeExpOfParameters(truncTime, sum, this.deltas[strataIndex], strataIndex);
			double tau = this.taus[strataIndex];
			this.objFun += this.distributionFunc.getLL(status, epsilon, eta, tau, freq, taui, expEpsilon, expEta, expTaui, this.tolerance);
			// The likelihood above is that of the log times; an event's density in time also has
			// the factor 1/t, kept apart as the reported term (objFun + reportedObjFun is minus
			// the log-likelihood of the times once the signs are changed).
			if (status == StatusType.Failure && beginTime > 0) {
				this.reportedObjFun -= Math.log(beginTime) * freq;
			}

			// compIndicator 2 adds the gradient, 3 adds gradient and Hessian; any other value
			// accumulates only the objective.
			if ((2 == this.compIndicator) || (3 == this.compIndicator)) {
				this.distributionFunc.update1stDeriv(status, this.redun, nonZeroInds, nonZeroVals, epsilon, eta, tau, this.gradient, strataIndex, freq, taui, expEpsilon, expEta, expTaui);
				
				if (3 == this.compIndicator) {
					this.distributionFunc.update2ndDeriv(status, this.redun, nonZeroInds, nonZeroVals, epsilon, eta, tau, this.hessian, strataIndex, freq, taui, expEpsilon, expEta, expTaui);
				}
			}
		}
	}
	
	/**
	 * Coefficient for design column c lives at estParams[c + strataSize - 1], past the strataSize
	 * intercepts; with 2 strata, column 3 reads estParams[4]. The loop starts at 1, so row entry 0
	 * is never multiplied here.
	 */
	private double computeAlpha(int strataSize, int[] nonZeroInds, double[] nonZeroVals)
	{
		double sum = 0;
		for (int i = 1; i < nonZeroInds.length; i++) {
			sum +=  this.estParams[nonZeroInds[i] + strataSize - 1] * nonZeroVals[i];
		}

		return sum;
	}
	
	/**
	 * Standardized log of the begin time; for failures and right-censoring this is the event or
	 * censoring point, for interval censoring the lower bound.
	 */
	private double computeEpsilon(double beginTime, double sum, double delta, StatusType status, int strataIndex)
	{
		double epsilon = Double.NaN;
		if (!MissingValue.isMissing(beginTime)) {
		    epsilon = (Math.log(beginTime) - this.estParams[strataIndex] - sum) / delta;
		}
		return epsilon;
	}
	
	/**
	 * Standardized log of the end time, used as the upper bound for interval and left censoring.
	 */
	private double computeEta(double endTime, double sum, double delta, int strataIndex)
	{
		double eta = Double.NaN;
		if (!MissingValue.isMissing(endTime)) {
		    eta = (Math.log(endTime) - this.estParams[strataIndex] - sum) / delta;
		}
		return eta;
	}
	
	/**
	 * Standardized log of the left-truncation time; a NaN result tells getLL to skip the
	 * truncation correction.
	 */
	private double computeTaui4LeftTruncation(double truncTime, double sum, double delta, int strataIndex)
	{
		double taui = Double.NaN;
		if (!MissingValue.isMissing(truncTime)) {
		    taui = (Math.log(truncTime) - this.estParams[strataIndex] - sum) / delta;
		}
		return taui;
	}
	
	/**
	 * Returns exp of the standardized time, computed as (t / exp(intercept + sum))^(1/delta); for
	 * t = e^2, intercept + sum = 1 and delta = 0.5 this gives (e^1)^2 = e^2, matching exp((2 - 1)
	 * / 0.5).
	 */
	public double computeExpOfParameters(double t, double sum, double delta, int strataIndex)
	{
		double result = Double.NaN;
		if (!MissingValue.isMissing(t)) {
			result = Math.pow(t / Math.exp(this.estParams[strataIndex] + sum), 1.0/ delta);
		}
		return result;
	}
}
