/*
 * Holds the results of estimating one model and serializes them in a fixed field order. Statistics
 * not yet set stay missing: the error variance and the Ljung-Box statistic and p-value start
 * missing, and the constructor fills every goodness-of-fit slot with missing. The counts start at
 * zero and the weight at 1. readObject and writeObject walk the same sequence of fields, so any
 * added field must go into both at the same position.
 */
package com.qualara.ac.tsc.forecast;

import com.qualara.ac.acbase.serialization.ACSerializable;
import com.qualara.ac.acbase.serialization.ACSerializationUtils;
import com.qualara.ac.tsc.model.BFSharedConst;
import com.qualara.ac.tsc.model.TSSpan;
import com.qualara.math.MissingValue;

import java.io.DataInput;
import java.io.DataOutput;
import java.io.IOException;
import java.util.Arrays;

/**
 * What the estimation of a model found: its span, residual degrees of freedom, error variance,
 * goodness-of-fit and Ljung-Box statistics, the fitted and the actual values, and the weight the
 * model gets among the models kept for a series.
 */
public class EstimationInfo implements ACSerializable {
	public String copyright() {
		return "Copyright IBM Corp. 2011";
	}

	private TSSpan span = new TSSpan();
	private int degreesOfFreedom;
	private double errorVariance = MissingValue.getMissing();
	/**
	 * One slot per goodness-of-fit type, indexed by the type's ordinal.
	 */
	private double[] gofStats = new double[BFSharedConst.GOFStatType.values().length];
	private double lbStat = MissingValue.getMissing();
	private int lbLags;
	private int lbDF;
	private double lbPValue = MissingValue.getMissing();
	private double[] fitValues;
	private double[] histotyValues;
	private double[] arimaPI;
	private double weight = 1.0;
	private java.util.List<double[]> predictorHistory;

	public EstimationInfo() {
		Arrays.fill(gofStats, MissingValue.getMissing());
	}

	/**
	 * Runs the no-argument constructor first, so the goodness-of-fit slots are filled with missing
	 * before the span and degrees of freedom are set.
	 */
	public EstimationInfo(TSSpan span, int degreesOfFreedom) {
		this();
		// The span is cloned, so later changes to the caller's span do not reach this object.
		this.span = span.clone();
		this.degreesOfFreedom = degreesOfFreedom;
	}

	public TSSpan GetSpan() {
		return span;
	}

	public int GetDegreesOfFreedom() {
		return degreesOfFreedom;
	}

	public void SetErrorVariance(double errorVariance) {
		this.errorVariance = errorVariance;
	}

	public double GetErrorVariance() {
		return errorVariance;
	}

	/**
	 * Stores the Ljung-Box test result as one unit: statistic, number of lags, degrees of freedom
	 * and p-value.
	 */
	public void SetLBStat(double stat, int lags, int df, double pValue) {
		lbStat = stat;
		lbLags = lags;
		lbDF = df;
		lbPValue = pValue;
	}

	public double GetLBStat() {
		return lbStat;
	}

	public int GetLBLags() {
		return lbLags;
	}

	public int GetLBDF() {
		return lbDF;
	}

	public double GetLBPValue() {
		return lbPValue;
	}

	/**
	 * Always returns true; the value goes into the slot of the type's ordinal and replaces any
	 * earlier one.
	 */
	public boolean SetGOFStat(BFSharedConst.GOFStatType type, double value) {
		gofStats[type.ordinal()] = value;
		return true;
	}

	public double GetGOFStat(BFSharedConst.GOFStatType type) {
		return gofStats[type.ordinal()];
	}

	public double[] getFitValues() {
		return fitValues;
	}

	public void setFitValues(double[] fitValues) {
		this.fitValues = fitValues;
	}

	public double[] getHistotyValues() {
		return histotyValues;
	}

	public void setHistotyValues(double[] histotyValues) {
		this.histotyValues = histotyValues;
	}

	public double[] getArimaPI() {
		return arimaPI;
	}

	public void setArimaPI(double[] arimaPI) {
		this.arimaPI = arimaPI;
	}

	/**
	 * The values of the model's predictors over its span, in the model's order (null without).
	 */
	public java.util.List<double[]> getPredictorHistory() {
		return predictorHistory;
	}

	public void setPredictorHistory(java.util.List<double[]> predictorHistory) {
		this.predictorHistory = predictorHistory;
	}

	public double getWeight() {
		return weight;
	}

	public void setWeight(double weight) {
		this.weight = weight;
	}

	@Override
	public Object readObject(DataInput dataInput) throws IOException {
		span = ACSerializationUtils.readObject(TSSpan.class, dataInput);
		degreesOfFreedom = dataInput.readInt();
		errorVariance = dataInput.readDouble();
		// The array read here replaces the one sized by the constructor, so its length is whatever
		// was written.
		gofStats = ACSerializationUtils.readDoubleArray(dataInput);
		lbStat = dataInput.readDouble();
		lbLags = dataInput.readInt();
		lbDF = dataInput.readInt();
		lbPValue = dataInput.readDouble();
		fitValues = ACSerializationUtils.readDoubleArray(dataInput);
		histotyValues = ACSerializationUtils.readDoubleArray(dataInput);
		arimaPI = ACSerializationUtils.readDoubleArray(dataInput);
		weight = dataInput.readDouble();
		// A negative count, written as -1 for a null history, gives null back. A count of zero
		// gives an empty list, so null and empty stay distinct after a round trip.
		int count = dataInput.readInt();
		predictorHistory = count < 0 ? null : new java.util.ArrayList<double[]>(count);
		for (int i = 0; i < count; i++) {
			predictorHistory.add(ACSerializationUtils.readDoubleArray(dataInput));
		}
		return this;
	}

	@Override
	public void writeObject(DataOutput dataOutput) throws IOException {
		ACSerializationUtils.writeObject(TSSpan.class, span, dataOutput);
		dataOutput.writeInt(degreesOfFreedom);
		dataOutput.writeDouble(errorVariance);
		ACSerializationUtils.writeDoubleArray(gofStats, dataOutput);
		dataOutput.writeDouble(lbStat);
		dataOutput.writeInt(lbLags);
		dataOutput.writeInt(lbDF);
		dataOutput.writeDouble(lbPValue);
		ACSerializationUtils.writeDoubleArray(fitValues, dataOutput);
		ACSerializationUtils.writeDoubleArray(histotyValues, dataOutput);
		ACSerializationUtils.writeDoubleArray(arimaPI, dataOutput);
		dataOutput.writeDouble(weight);
		// Null is written as -1 so that readObject can tell it apart from an empty list.
		dataOutput.writeInt(predictorHistory == null ? -1 : predictorHistory.size());
		if (predictorHistory != null) {
			for (double[] one : predictorHistory) {
				ACSerializationUtils.writeDoubleArray(one, dataOutput);
			}
		}
	}
}
