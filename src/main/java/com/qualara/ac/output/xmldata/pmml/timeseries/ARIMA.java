/*
 * Holds the fitted parts of an ARIMA time-series model: transformation, RMSE, constant term,
 * season length, nonseasonal and seasonal components, predictor effects, maximum-likelihood state
 * and outlier effects. Numeric setters take strings and store the result of
 * TimeSeriesModel.getDouble, so callers pass raw text while getters return Double. Both lists
 * start empty rather than null. getPredicterEffect searches the predictor list by field name.
 */
package com.qualara.ac.output.xmldata.pmml.timeseries;

import com.qualara.ac.output.xmldata.copyright.Copyright;

import java.util.ArrayList;
import java.util.List;

@Copyright
public class ARIMA {
	//ARIMA's attr
	private String transformation = "";
	//ARIMA's element
	private Double RMSE;
	private Double constantTerm;
	private Double seasonLength;
	private NonseasonalComponent nonseasonalComponent;
	private SeasonalComponent seasonalComponent;
	/**
	 * Starts as an empty list so getPredicterEffect can iterate before any list is set;
	 * setPredicterEffectList stores the given list reference in its place.
	 */
	private List<PredicterEffect> predicterEffectList = new ArrayList<PredicterEffect>();
	
	private MaximumLikelihoodStat maximumLikelihoodStat;
	private List<OutlierEffect> outlierEffectList = new ArrayList<OutlierEffect>();
	/**
	 * @return the rMSE
	 */
	public Double getRMSE() {
		return RMSE;
	}
	/**
	 * @param rMSE the rMSE to set
	 */
	public void setRMSE(String rMSE) {
		this.RMSE = TimeSeriesModel.getDouble(rMSE);
	}
	
	public Double getConstantTerm() {
		return constantTerm;
	}
	public void setConstantTerm(String constantTerm) {
		this.constantTerm = TimeSeriesModel.getDouble(constantTerm);
	}
	public Double getSeasonLength() {
		return seasonLength;
	}
	public void setSeasonLength(String seasonLength) {
		this.seasonLength = TimeSeriesModel.getDouble(seasonLength);
	}

	public String getTransformation() {
		return transformation;
	}
	public void setTransformation(String transformation) {
		this.transformation = transformation;
	}
	public NonseasonalComponent getNonseasonalComponent() {
		return nonseasonalComponent;
	}
	public void setNonseasonalComponent(
			NonseasonalComponent nonseasonalComponent) {
		this.nonseasonalComponent = nonseasonalComponent;
	}
	public SeasonalComponent getSeasonalComponent() {
		return seasonalComponent;
	}
	public void setSeasonalComponent(SeasonalComponent seasonalComponent) {
		this.seasonalComponent = seasonalComponent;
	}
	
	public MaximumLikelihoodStat getMaximumLikelihoodStat() {
		return maximumLikelihoodStat;
	}
	public void setMaximumLikelihoodStat(MaximumLikelihoodStat maximumLikelihoodStat) {
		this.maximumLikelihoodStat = maximumLikelihoodStat;
	}
	/**
	 * Scans the list in order and returns the first effect whose field equals the argument, or
	 * null if none matches. With two entries named X, the earlier one wins. A null argument throws
	 * NullPointerException once the list has an entry, because field.equals is called on it.
	 */
	public PredicterEffect getPredicterEffect(String field){
		for(PredicterEffect predEffect:predicterEffectList){
			if(field.equals(predEffect.getField()))
				return predEffect;
		}
		return null;
	}
	public List<PredicterEffect> getPredicterEffectList() {
		return predicterEffectList;
	}

	public void setPredicterEffectList(List<PredicterEffect> predicterEffectList) {
		this.predicterEffectList = predicterEffectList;
	}
	public List<OutlierEffect> getOutlierEffectList() {
		return outlierEffectList;
	}
	public void setOutlierEffectList(List<OutlierEffect> outlierEffectList) {
		this.outlierEffectList = outlierEffectList;
	}
}
