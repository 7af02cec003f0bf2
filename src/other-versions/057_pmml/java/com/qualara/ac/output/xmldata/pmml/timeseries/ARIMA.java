/*
 * Holds one ARIMA time series specification: a transformation label, optional nonseasonal and
 * seasonal components, and predictor effects that can be looked up by field name.
 */
package com.qualara.ac.output.xmldata.pmml.timeseries;

import com.qualara.ac.output.xmldata.copyright.Copyright;

import java.util.ArrayList;
import java.util.List;

@Copyright
public class ARIMA {
	/**
	 * Defaults to an empty string, so it reads as empty rather than null until set.
	 */
	private String transformation = "";
	private NonseasonalComponent nonseasonalComponent;
	private SeasonalComponent seasonalComponent;
	private List<PredicterEffect> predicterEffectList = new ArrayList<PredicterEffect>();

	public String getTransformation() {
		return transformation;
	}

	public void setTransformation(String transformation) {
		this.transformation = transformation;
	}

	public NonseasonalComponent getNonseasonalComponent() {
		return nonseasonalComponent;
	}

	public void setNonseasonalComponent(NonseasonalComponent nonseasonalComponent) {
		this.nonseasonalComponent = nonseasonalComponent;
	}

	public SeasonalComponent getSeasonalComponent() {
		return seasonalComponent;
	}

	public void setSeasonalComponent(SeasonalComponent seasonalComponent) {
		this.seasonalComponent = seasonalComponent;
	}

	/**
	 * Returns the first effect whose field equals the argument, so with duplicates the earlier one
	 * wins. It returns null when nothing matches or the list is empty, and a null argument throws
	 * NullPointerException.
	 */
	public PredicterEffect getPredicterEffect(String field) {
		for (PredicterEffect predEffect : predicterEffectList) {
			if (field.equals(predEffect.getField()))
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
}
