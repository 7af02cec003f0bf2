/*
 * Carries the goodness-of-fit figures for one predictive model: error measures, R-squared values,
 * sums of squares, counts, degrees of freedom, an F statistic, information criteria, a confusion
 * matrix, an extension and a target field name. Every double measure starts as Double.NaN, so a
 * measure never set can be told apart from a real zero, while the three int counts start at 0 and
 * cannot. Accessors neither check nor derive values; for example, rootMeanSquaredError is stored
 * as given, not computed from meanSquaredError.
 */
package com.qualara.ac.output.xmldata.pmml.modelexplanation;

import com.qualara.ac.output.xmldata.pmml.dictionary.Extension;

@SuppressWarnings("PMD")
public class PredictiveModelQuality {
	
	/**
	 * This Extension is the type from the dictionary package, not the one in the pmml package or
	 * the nearestneighbor package.
	 */
	private Extension extension;
	
	private ConfusionMatrix confusionMatrix;
	
	/**
	 * Test for unset with Double.isNaN, since meanError == Double.NaN is false even when the field
	 * was never set.
	 */
	private double meanError = Double.NaN;
	
	private double meanAbsoluteError = Double.NaN;
	
	private double meanSquaredError = Double.NaN;
	
	private double rootMeanSquaredError = Double.NaN;
	
	private double r_squared = Double.NaN;
	
	private double adj_r_squared = Double.NaN;
	
	private double sumSquaredError = Double.NaN;
	
	private double sumSquaredRegression = Double.NaN;

	/**
	 * The int counts have no unset marker: a missing value and an explicit zero both read as 0.
	 */
	private int numOfRecords;
	
	private int numOfRecordsWeighted;
	
	private int numOfPredictors;
	
	private double degreesOfFreedom = Double.NaN;
	
	private double fStatistic = Double.NaN;
	
	/**
	 * These three fields are capitalised, so their setters assign without this and take parameters
	 * that differ only in the case of the first letter.
	 */
	private double AIC = Double.NaN;
	
	private double BIC = Double.NaN;
	
	private double AICc = Double.NaN;
	
	/**
	 * Exposed as getTargetField and setTargetField, without the m prefix.
	 */
	private String mTargetField;

	public Extension getExtension() {
		return extension;
	}

	public void setExtension(Extension extension) {
		this.extension = extension;
	}

	public ConfusionMatrix getConfusionMatrix() {
		return confusionMatrix;
	}

	public void setConfusionMatrix(ConfusionMatrix confusionMatrix) {
		this.confusionMatrix = confusionMatrix;
	}

	public double getMeanError() {
		return meanError;
	}

	public void setMeanError(double meanError) {
		this.meanError = meanError;
	}

	public double getMeanAbsoluteError() {
		return meanAbsoluteError;
	}

	public void setMeanAbsoluteError(double meanAbsoluteError) {
		this.meanAbsoluteError = meanAbsoluteError;
	}

	public double getMeanSquaredError() {
		return meanSquaredError;
	}

	public void setMeanSquaredError(double meanSquaredError) {
		this.meanSquaredError = meanSquaredError;
	}

	public double getRootMeanSquaredError() {
		return rootMeanSquaredError;
	}

	public void setRootMeanSquaredError(double rootMeanSquaredError) {
		this.rootMeanSquaredError = rootMeanSquaredError;
	}

	public double getR_squared() {
		return r_squared;
	}

	public void setR_squared(double r_squared) {
		this.r_squared = r_squared;
	}

	public double getAdj_r_squared() {
		return adj_r_squared;
	}

	public void setAdj_r_squared(double adj_r_squared) {
		this.adj_r_squared = adj_r_squared;
	}

	public double getSumSquaredError() {
		return sumSquaredError;
	}

	public void setSumSquaredError(double sumSquaredError) {
		this.sumSquaredError = sumSquaredError;
	}

	public double getSumSquaredRegression() {
		return sumSquaredRegression;
	}

	public void setSumSquaredRegression(double sumSquaredRegression) {
		this.sumSquaredRegression = sumSquaredRegression;
	}

	public int getNumOfRecords() {
		return numOfRecords;
	}

	public void setNumOfRecords(int numOfRecords) {
		this.numOfRecords = numOfRecords;
	}

	public int getNumOfRecordsWeighted() {
		return numOfRecordsWeighted;
	}

	public void setNumOfRecordsWeighted(int numOfRecordsWeighted) {
		this.numOfRecordsWeighted = numOfRecordsWeighted;
	}

	public int getNumOfPredictors() {
		return numOfPredictors;
	}

	public void setNumOfPredictors(int numOfPredictors) {
		this.numOfPredictors = numOfPredictors;
	}

	public double getDegreesOfFreedom() {
		return degreesOfFreedom;
	}

	public void setDegreesOfFreedom(double degreesOfFreedom) {
		this.degreesOfFreedom = degreesOfFreedom;
	}

	/**
	 * Accessor names keep the field's lowercase f, giving getfStatistic and setfStatistic; any
	 * lookup of this property by name must use that spelling.
	 */
	public double getfStatistic() {
		return fStatistic;
	}

	public void setfStatistic(double fStatistic) {
		this.fStatistic = fStatistic;
	}

	public double getAIC() {
		return AIC;
	}

	public void setAIC(double aIC) {
		AIC = aIC;
	}

	public double getBIC() {
		return BIC;
	}

	public void setBIC(double bIC) {
		BIC = bIC;
	}

	public double getAICc() {
		return AICc;
	}

	public void setAICc(double aICc) {
		AICc = aICc;
	}

	public String getTargetField() {
		return mTargetField;
	}

	public void setTargetField(String targetField) {
		this.mTargetField = targetField;
	}
}
