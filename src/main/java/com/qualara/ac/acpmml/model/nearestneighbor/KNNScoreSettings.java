/*
 * Holds the settings of nearest-neighbor scoring, most of them filled from strings. Numeric
 * setters parse their text, the flag setters turn exactly "true" into true and any other text into
 * false, and the enum setters convert through the fromString of their type. Every field starts
 * with a default: normalized rescaling, Euclidean distance, mean scoring, a single k of 3, and a k
 * range of 3 to 5. A setter is therefore only needed for a value that differs, and the getters
 * return the stored values as they are.
 */
package com.qualara.ac.acpmml.model.nearestneighbor;

import java.util.ArrayList;
import java.util.List;

public class KNNScoreSettings {
	/**
	 * Normalized is the default; setRescaleMethod replaces it with None for any text other than
	 * "true".
	 */
	protected RescaleMethod rescaleMethod = RescaleMethod.Normalized;
	protected double err = 0.001;
	protected KNNComparisonMeasureType distanceMetric = KNNComparisonMeasureType.euclidean;
	protected KNNContScoringMethod computePredValFunc = KNNContScoringMethod.mean;
	protected int singleK = 3;
	protected int minK = 3;
	protected int maxK = 5;
	protected double vFoldVal = 10;
	protected double speciErrRange = 0.01;
	/**
	 * Starts empty; setSpecifiedFeatureWeight replaces this list with the caller's list itself,
	 * and the getter returns that same list, so a change made by either side is seen by the other.
	 */
	protected List<Double> specifiedFeatureWeight = new ArrayList<Double>();
	
	
	private String caseIDVarName = null;
	private String vFoldVarName = null;
	private String focalVarName = null;
	private String caseLabelVarName = null;
	private boolean isFeatureSelection = false;
	private boolean isFeatureWeight = false;
	private boolean isAutoK = false;
	private boolean isUseCaseLabel = false;

	
	
	/**
	 * The comparison is case-sensitive, so "True" or "1" select None, and a null argument throws
	 * NullPointerException because equals is called on it.
	 */
	public void setRescaleMethod(String strMethod){
		if(strMethod.equals("true")){//rescale the data 
			this.rescaleMethod = RescaleMethod.Normalized;
		}
		else{//doesn't rescale
			this.rescaleMethod = RescaleMethod.None;
		}
	}
	
	public RescaleMethod getRescaleMethod(){
		return this.rescaleMethod;
	}
	public void setErrValue(double err) {
		this.err = err;
	}

	public double getErrValue() {
		return err;
	}

	public void setDistMetric(String strDistanceMetric) {
		this.distanceMetric = KNNComparisonMeasureType.fromString(strDistanceMetric);
	}

	public KNNComparisonMeasureType getDistMetric() {
		return distanceMetric;
	}

	public void setComputePredValFunc(String strComputePredValFunc) {
		this.computePredValFunc = KNNContScoringMethod.fromString(strComputePredValFunc);
	}

	public KNNContScoringMethod getComputePredValFunc() {
		return computePredValFunc;
	}

	/**
	 * Integer.parseInt throws NumberFormatException for text such as "3.0" or " 3", and the
	 * previous value then stays in place.
	 */
	public void setSingleK(String singleK) {
		this.singleK = Integer.parseInt(singleK);
	}

	public int getSingleK() {
		return singleK;
	}

	public void setMinK(String minK) {
		this.minK = Integer.parseInt(minK);
	}

	public int getMinK() {
		return minK;
	}

	public void setMaxK(String maxK) {
		this.maxK = Integer.parseInt(maxK);
	}

	public int getMaxK() {
		return maxK;
	}

	/**
	 * Parsed as a double, so "10" and "10.0" both store 10.0, and text that does not parse throws
	 * NumberFormatException.
	 */
	public void setVFoldVal(String vFoldVal) {
		this.vFoldVal = Double.parseDouble(vFoldVal);
	}

	public double getVFoldVal() {
		return vFoldVal;
	}

	public void setSpeciErrRange(String speciErrRange) {
		this.speciErrRange = Double.parseDouble(speciErrRange);
	}

	public double getSpeciErrRange() {
		return speciErrRange;
	}

	public void setSpecifiedFeatureWeight(List<Double> weightList) {
		this.specifiedFeatureWeight = weightList;
	}

	public List<Double> getSpecifiedFeatureWeight() {
		return specifiedFeatureWeight;
	}

	
	public void setCaseIDVar(String caseIDVarName) {
		this.caseIDVarName = caseIDVarName;
	}

	public String getCaseIDVar() {
		return caseIDVarName;
	}
	
	public void setCaseLabelVar(String caseLabelVarName) {
		this.caseLabelVarName = caseLabelVarName;
	}

	public String getCaseLabelVar() {
		return caseLabelVarName;
	}
	
	public void setVFoldVar(String vFoldVarName) {
		this.vFoldVarName = vFoldVarName;
	}

	public String getVFoldVar() {
		return vFoldVarName;
	}

	public void setFocalVar(String focalVarName) {
		this.focalVarName = focalVarName;
	}

	public String getFocalVar() {
		return focalVarName;
	}
	
	/**
	 * Same rule as the other flag setters: only the exact text "true" sets the flag, anything else
	 * clears it, and null throws.
	 */
	public void setIsFeaSelection(String isFeatureSelection) {
		if(isFeatureSelection.equals("true")){
			this.isFeatureSelection = true;
		}
		else{
			this.isFeatureSelection = false;
		}
	}

	public boolean isFeaSelection() {
		return isFeatureSelection;
	}

	public void setIsFeaWeight(String isFeatureWeight) {
		if(isFeatureWeight.equals("true")){
			this.isFeatureWeight = true;
		}
		else{
			this.isFeatureWeight = false;
		}
	}

	public boolean isFeaWeight() {
		return isFeatureWeight;
	}

	public void setIsAutoK(String isAutoK) {
		if(isAutoK.equals("true")){
			this.isAutoK = true;
		}
		else{
			this.isAutoK = false;
		}
	}

	public boolean isIsAutoK() {
		return isAutoK;
	}

	public void setIsUseCaseLabels(String isUseCaseLabel) {
		if(isUseCaseLabel.equals("true")){
			this.isUseCaseLabel = true;
		}
		else{
			this.isUseCaseLabel = false;
		}
	}

	public boolean isUseCaseLabels() {
		return isUseCaseLabel;
	}
	
	

}
