/*
 * Bean pairing a field name with two final-state objects. Note that getField and setField are the
 * accessors that read and write fieldName.
 */
package com.qualara.ac.output.xmldata.pmml.timeseries;

public class ZState
{
	private String fieldName;
	private FinalZ finalZ;
	private FinalPredictedZ finalPredictedZ;
	
	public String getField() {
		return fieldName;
	}
	public void setField(String field) {
		this.fieldName = field;
	}

	public FinalZ getFinalZ() {
		return finalZ;
	}
	public void setFinalZ(FinalZ finalZ) {
		this.finalZ = finalZ;
	}
	public FinalPredictedZ getFinalPredictedZ() {
		return finalPredictedZ;
	}
	public void setFinalPredictedZ(FinalPredictedZ finalPredictedZ) {
		this.finalPredictedZ = finalPredictedZ;
	}
	
}
