/*
 * Links a predictor field name to its final predictor values; MaximumLikelihoodStat keeps a list
 * of these. Both fields are null until set.
 */
package com.qualara.ac.output.xmldata.pmml.timeseries;

public class PredictorState {
	private String field;
	private FinalPredictorValues finalPredictorValues;
	public String getField() {
		return field;
	}
	public void setField(String field) {
		this.field = field;
	}
	public FinalPredictorValues getFinalPredictorValues() {
		return finalPredictorValues;
	}
	public void setFinalPredictorValues(FinalPredictorValues finalPredictorValues) {
		this.finalPredictorValues = finalPredictorValues;
	}
	
}
