/*
 * Holds one set of quality measures for a regression model's target field. Every numeric measure
 * starts as the marker from MissingValue, so a measure that was never set stays distinct from a
 * computed zero. The setters only store values, and the fields are package-private, so code in the
 * same package reads them directly.
 */
package com.qualara.ac.acregres;

import com.qualara.math.MissingValue;

/**
 * Stores model quality measures.
 */
public class PredictiveModelQualityAttributes {
	public String copyright() {return "Copyright IBM Corp. 2011";}
	
	String targetField;
	String dataName;
	String dataUsage;
	//This class will keep model measures 
	double meanError=MissingValue.getMissing();  //this is like residual
	double meanAbsoluteError=MissingValue.getMissing();
	double meanSquaredError=MissingValue.getMissing();
	double rootMeanSquaredError=MissingValue.getMissing();
	double rSquared=MissingValue.getMissing();
	double adjRSquared=MissingValue.getMissing();
	double sumSquaredError=MissingValue.getMissing();
	double sumSquaredRegression=MissingValue.getMissing();
	double numOfRecords=MissingValue.getMissing(); // double type is because of weight
	double numOfRecordsWeighted=MissingValue.getMissing(); // double type is because of weight
	double numOfPredictors=MissingValue.getMissing();
	double degreesOfFreedom=MissingValue.getMissing(); 
	double fStatistic=MissingValue.getMissing();
	double AIC=MissingValue.getMissing(); // AIC measure
	double BIC=MissingValue.getMissing(); // BIC measure
	double AICc=MissingValue.getMissing(); // Corrected AIC measure
	
	
	/**
	 * The only constructor fixes the target field, which has no setter; dataName and dataUsage
	 * stay null until their setters are called.
	 */
	public PredictiveModelQualityAttributes(String targetField){
		this.targetField=targetField;
	}
	public void setDataName(String dataName){
		this.dataName=dataName;
	}	
	public void setDataUsage(String dataUsage) {
		this.dataUsage = dataUsage;
	}
	public void setMeanError(double meanError) {
		this.meanError = meanError;
	}
	public void setMeanAbsoluteError(double meanAbsoluteError) {
		this.meanAbsoluteError = meanAbsoluteError;
	}
	public void setMeanSquaredError(double meanSquaredError) {
		this.meanSquaredError = meanSquaredError;
	}
	public void setRootMeanSquaredError(double rootMeanSquaredError) {
		this.rootMeanSquaredError = rootMeanSquaredError;
	}
	public void setRSquared(double rSquared) {
		this.rSquared = rSquared;
	}
	public void setAdjRSquared(double adjRSquared) {
		this.adjRSquared = adjRSquared;
	}
	
	/**
	 * The sums of squares are stored exactly as given; nothing here derives rSquared,
	 * meanSquaredError or fStatistic from them, so callers must set each measure on its own.
	 */
	public void setSumSquaredError(double sumSquaredError){
		this.sumSquaredError = sumSquaredError;
	}
	public void setSumSquaredRegression(double sumSquaredRegression){
		this.sumSquaredRegression = sumSquaredRegression;
	}
	public void setNumOfRecords(double numOfRecords) {
		this.numOfRecords = numOfRecords;
	}
	public void setNumOfRecordsWeighted(double numOfRecordsWeighted) {
		this.numOfRecordsWeighted = numOfRecordsWeighted;
	}
	public void setNumOfPredictors(double numOfPredictors) {
		this.numOfPredictors = numOfPredictors;
	}
	public void setDegreesOfFreedom(double degreesOfFreedom) {
		this.degreesOfFreedom = degreesOfFreedom;
	}
	public void setFStatistic(double fStatistic) {
		this.fStatistic = fStatistic;
	}
	/**
	 * The AIC, BIC and AICc fields are upper-case while their parameters are not, so these
	 * assignments need no this prefix.
	 */
	public void setAIC(double aIC) {
		AIC = aIC;
	}
	public void setBIC(double bIC) {
		BIC = bIC;
	}
	public void setAICc(double aICc) {
		AICc = aICc;
	}

}
