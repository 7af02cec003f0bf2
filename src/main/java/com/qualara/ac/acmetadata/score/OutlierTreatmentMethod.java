/*
 * Converts the three outlier treatment constants to and from their names. toString returns each
 * constant's own name, and fromString maps any unmatched text to asIs. A null argument to
 * fromString throws, because equals is called on it.
 */
package com.qualara.ac.acmetadata.score;

public enum OutlierTreatmentMethod {
	asIs,
	asMissingValues,
	asExtremeValues;

	public String toString(){
		String outlier = "asIs";
		
		switch(this){
		case asIs:
			outlier = "asIs";
			break;
		case asMissingValues:
			outlier = "asMissingValues";
			break;
		case asExtremeValues:
			outlier = "asExtremeValues";
			break;
		}
		
		return outlier;
	}
	
	public static OutlierTreatmentMethod fromString(String value){
		OutlierTreatmentMethod outlier = OutlierTreatmentMethod.asIs;
		
		if(value.equals("asMissingValues"))
			outlier = OutlierTreatmentMethod.asMissingValues;
		else if(value.equals("asExtremeValues"))
			outlier = OutlierTreatmentMethod.asExtremeValues;
			
		return outlier;
	}
}
